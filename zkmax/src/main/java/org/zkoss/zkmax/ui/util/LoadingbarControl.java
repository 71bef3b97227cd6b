package org.zkoss.zkmax.ui.util;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zkmax.au.out.AuLoadingbar;

/**
 * A control of a loadingbar.
 */
public class LoadingbarControl {
    private String _id;
    private Integer _animationSpeed;

    protected LoadingbarControl(String id, Integer animationSpeed) {
        this._id = id;
        this._animationSpeed = animationSpeed;
    }

    /**
     * Returns the id of the loadingbar
     */
    public String getId() {
        return _id;
    }

    private static void response(final AuResponse response) {
        // Every response is passed to the runtime init before it is queued for the current
        // execution. This fails when no execution is active.
        org.zkoss.zkex.rt.Runtime.init(response);
        Executions.getCurrent().addAuResponse(response);
    }

    /**
     * Starts to show loadingbar. Same as {@code start(0, "top", false)}.
     */
    public void start() {
        start(0, "top", false);
    }

    /**
     * Starts to show loadingbar. Same as {@code start(value, "top", false)}.
     */
    public void start(int value) {
        start(value, "top", false);
    }

    /**
     * Starts to show loadingbar. Same as {@code start(value, position, false)}.
     */
    public void start(int value, String position) {
        start(value, position, false);
    }

    /**
     * Starts to show loadingbar.
     *
     * @param value the percent value of the loadingbar between {@code 0~100}
     * @param position The position of the loadingbar, {@code top} or {@code bottom}
     * @param indeterminate specify this indeterminate parameter for indeterminate loading progress,
     * value {@code 0~100} is for determinate loading progress.
     */
    public void start(int value, String position, boolean indeterminate) {
        // Both bounds are inclusive; values 0 and 100 are allowed.
        if (value < 0 || value > 100)
            throw new WrongValueException("value should be in range 0~100");
        // The position must match exactly and is case-sensitive, so "Top" is rejected.
        if (!"top".equals(position) && !"bottom".equals(position))
            throw new WrongValueException("position should be top or bottom");
        response(new AuLoadingbar(_id, value, position, indeterminate, _animationSpeed));
    }

    /**
     * Update the value of the loadingbar. Same as {@code update(value, null)}.
     *
     * @param value the percent value of the loadingbar between {@code 0~100}
     */
    public void update(int value) {
        // Only the int overload is range-checked; the private overload trusts its callers.
        if (value < 0 || value > 100)
            throw new WrongValueException("value should be in range 0~100");
        update(value, null);
    }

    /**
     * Update the indeterminate of the loadingbar. Same as {@code update(null, indeterminate)}.
     *
     * @param indeterminate the indeterminate status of the loadingbar
     */
    public void update(boolean indeterminate) {
        update(null, indeterminate);
    }

    private void update(Integer value, Boolean indeterminate) {
        // A null position, or a null value or indeterminate flag, means that field is not sent, so
        // only the given field changes on the client.
        response(new AuLoadingbar(_id, value, null, indeterminate, _animationSpeed));
    }

    /**
     * It displays 100% and then ends the loadingbar progress.
     */
    public void finish() {
        // Finishing is an update to 100. It sends no separate end command.
        update(100);
    }
}
