package org.zkoss.zkmax.ui.util;

import org.zkoss.lang.Library;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

/**
 * A utility class used to create the loadingbar controls.
 */
public class Loadingbar {

    /**
     * The setting is read once and then shared by all controls. The unsynchronized check may read
     * it more than once, but every read gives the same value.
     */
    private static Integer _animationSpeed = null;

    private static int getAnimationSpeed() {
        //cache
        if (_animationSpeed == null) {
            // The default is 600 when the library property is not set.
            _animationSpeed = Library.getIntProperty("org.zkoss.zkmax.ui.util.Loadingbar.animationSpeed", 600);
        }
        return _animationSpeed;
    }

    private static String getUuid() {
        // A uuid can only be made inside an execution, because it comes from the current desktop
        // and page.
        final Execution exec = Executions.getCurrent();
        if (exec != null)
            return ((DesktopCtrl) exec.getDesktop()).getNextUuid(((ExecutionCtrl) exec).getCurrentPage());
        else
            throw new IllegalStateException("No execution available");
    }

    /**
     * Creates a loadingbar control.
     *
     */
    public static LoadingbarControl createLoadingbar() {
        return createLoadingbar(getUuid());
    }

    /**
     * Creates a loadingbar control.
     *
     * @param id the id of the loadingbar, which should not be blank/empty or null
     */
    public static LoadingbarControl createLoadingbar(String id) {
        // A blank id such as "  " is rejected as well as an empty one.
        if (id == null || id.trim().isEmpty())
            throw new IllegalArgumentException("The loadingbar id should not be blank/empty or null.");
        return new LoadingbarControl(id, getAnimationSpeed());
    }
}
