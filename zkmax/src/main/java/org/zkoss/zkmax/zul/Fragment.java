/*
 * A ZK component that holds client template text, turns the @command and @global-command
 * references it finds there into command annotations and binder bindings, and mirrors its dynamic
 * properties to the client as JSON under "vueData". Client requests arrive through service.
 * "updateProp" writes values back and posts onChange$ events, which the save annotations added by
 * setContent listen for. Other valid event names go to onCommand$ listeners after client arguments
 * are merged into cmdArgs. "onRecover" restores view-model properties from JSON. Replacing content
 * after the first call needs the binder, because existing command bindings are removed and added
 * back.
 */
package org.zkoss.zkmax.zul;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.bind.impl.BindContextImpl;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.impl.BinderUtil;
import org.zkoss.bind.proxy.ProxyHelper;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.io.Files;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Objects;
import org.zkoss.lang.reflect.Fields;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.KeyEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.SelectionEvent;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.sys.ComponentsCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.EventListenerMap;
import org.zkoss.zkmax.zul.event.OfflineRecoverEvent;

public class Fragment extends AbstractComponent implements DynamicPropertied {
    private String _content;
    private String _recoverId;
    /**
     * Dynamic properties in insertion order, created on first write by setPropertyWithoutNotify;
     * while null, no vueData is rendered and getDynamicProperties returns null.
     */
    private Map<String, Object> _props;
    /**
     * Argument values shared by all commands, keyed by argument name: setContent registers each
     * key with a null value, service fills them from client args, and command bindings read them
     * through self.cmdArgs['key'].
     */
    private Map<String, Object> _cmdArgs;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public Fragment() {
        this._cmdArgs = new HashMap();
    }

    /**
     * Resolves the path against the current execution, reads the whole resource as UTF-8 and hands
     * it to setContent; a missing resource raises UiException, other failures are wrapped, and the
     * stream is closed in every case.
     */
    public void setSrc(String src) {
        src = Executions.getCurrent().locate(src);
        InputStream is = WebApps.getCurrent().getResourceAsStream(src);
        if (is == null) {
            throw new UiException("Unable to load " + src);
        } else {
            try {
                byte[] bs = Files.readAll(is);
                this.setContent(new String(bs, "UTF-8"));
            } catch (Throwable ex) {
                throw UiException.Aide.wrap(ex);
            } finally {
                Files.close(is);
            }

        }
    }

    public Map<String, Object> getCmdArgs() {
        return this._cmdArgs;
    }

    public void setContent(String content) {
        boolean shouldInvalidate = false;
        List<String> annotProps = this.getAnnotatedProperties();
        // Replacement path: every onCommand$ listener and its binder bindings are dropped, but the
        // annotations stay, so the loop below reuses them and then re-renders the component.
        if (this._content != null) {
            Binder binder = BinderUtil.getBinder(this);

            for (String propName : annotProps) {
                if (propName.startsWith("onCommand$")) {
                    for (EventListener e : this.getEventListeners(propName)) {
                        this.removeEventListener(propName, e);
                    }

                    binder.removeBindings(this, propName);
                }
            }

            shouldInvalidate = true;
        } else {
            // First content only: each property carrying a bind annotation also gets a ZKBIND
            // annotation with two-way access whose save event is onChange$ plus the property name,
            // which is the event service posts for "updateProp".
            for (String propName : annotProps) {
                for (Annotation annot : this.getAnnotations(propName)) {
                    if ("bind".equals(annot.getName())) {
                        Map<String, String[]> map = new HashMap();
                        map.put("ACCESS", new String[] { "both" });
                        map.put("SAVE_EVENT", new String[] { "onChange$" + propName });
                        this.addAnnotation(propName, "ZKBIND", map);
                    }
                }
            }
        }

        this._content = content;
        // Command names may contain only letters and digits, and a closing quote must follow the
        // parenthesis; e.g. @command('save', item=foo)' gives type "command", name "save" and
        // argument text " item=foo", because the optional comma is consumed before group 3.
        Pattern patternObj = Pattern.compile("@(command|global-command)\\(['\"]([a-zA-Z0-9]+)['\"][,]?([^)]*)\\)['\"]");
        Matcher matcher = patternObj.matcher(this._content);
        Set<String> rebound = new HashSet();

        while (matcher.find()) {
            String cmdType = matcher.group(1);
            String command = matcher.group(2);
            String argument = matcher.group(3);
            String commandName = "'" + command + "'";
            String evtName = "onCommand$" + command;
            Map<String, String[]> annotAttrs = new HashMap();
            // A command already annotated is not annotated again, so repeated use in the content
            // or a later setContent keeps the first argument mapping, which a re-added binding reuses.
            if (this.getAnnotations(evtName).isEmpty()) {
                if (!"".equals(argument)) {
                    // Each comma-separated argument must have key=value form, and no value can
                    // contain a comma; e.g. " item=foo" yields key "item", value "foo", which
                    // becomes self.cmdArgs['item'], while "e=event.target" is kept as written.
                    String[] args = argument.trim().split(",");

                    for (String arg : args) {
                        String[] sa = arg.trim().split("=");
                        String key = sa[0].trim();
                        String value = sa[1].trim();
                        // non-event arguments are supplied by the client through cmdArgs
                        if (!value.equals("event") && !value.startsWith("event.")) {
                            this._cmdArgs.put(key, null);
                            annotAttrs.put(key, new String[] { "self.cmdArgs['" + key + "']" });
                        } else {
                            annotAttrs.put(key, new String[] { value });
                        }
                    }
                }

                // The null key holds the quoted command name, e.g. 'save', as the annotation's
                // default attribute.
                annotAttrs.put(null, new String[] { commandName });
                this.addAnnotation(evtName, cmdType, annotAttrs);
            } else {
                // An annotation that already exists supplies the argument mapping for the re-added
                // binding.
                annotAttrs = this.getAnnotations(evtName).get(0).getAttributes();
            }

            // On first content the binder picks up the annotations itself; on replacement the
            // bindings removed above must be added back by hand, once per command.
            if (shouldInvalidate && rebound.add(evtName)) {
                Binder binder = BinderUtil.getBinder(this);
                binder.addCommandBinding(this, evtName, commandName, BindEvaluatorXUtil.parseArgs(binder.getEvaluatorX(), annotAttrs));
            }
        }

        if (shouldInvalidate) {
            this.invalidate();
        }

    }

    /**
     * Sends a smart update only when the id actually changes, so setting the same value twice
     * costs no client round trip.
     */
    public void setRecoverId(String recoverId) {
        if (!Objects.equals(this._recoverId, recoverId)) {
            this._recoverId = recoverId;
            this.smartUpdate("recoverId", recoverId);
        }

    }

    /**
     * Content is always rendered, the whole property map goes out as a single JSON object, and
     * recoverId is sent only once it has been set.
     */
    protected void renderProperties(ContentRenderer renderer) throws IOException {
        super.renderProperties(renderer);
        org.zkoss.zkex.rt.Runtime.init(this);
        this.render(renderer, "content", this._content);
        if (this._props != null) {
            this.render(renderer, "vueData", OBJECT_MAPPER.writeValueAsString(this._props));
        }

        if (this._recoverId != null) {
            this.render(renderer, "recoverId", this._recoverId);
        }

    }

    public void service(AuRequest request, boolean everError) {
        String cmdName = request.getCommand();
        Map<String, Object> data = request.getData();
        if ("onRecover".equals(cmdName)) {
            Map props = null;

            try {
                // The payload is a JSON object of strings whose values are themselves JSON texts,
                // parsed later into each property's type; e.g. {"name":"\"Ann\""} restores a
                // String property "name" as Ann.
                props = (Map) OBJECT_MAPPER.readValue((String) data.get("data"), new TypeReference<Map<String, String>>() {
                });
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            // The view model is looked up through parent scopes and wrapped in a proxy when one
            // applies, so the recover event carries the updated values.
            Object vmProxy = ProxyHelper.createProxyIfAny(this.getAttribute("$VM$", true));
            this.updateVmProxy(vmProxy, props);
            Events.postEvent(OfflineRecoverEvent.getOfflineRecoverEvent(request, vmProxy));
        } else if (Events.isValid(cmdName)) {
            // Client arguments are merged before dispatch so bindings that read self.cmdArgs see
            // them; keys left over from earlier calls keep their last values.
            Map<String, Object> args = (Map) data.get("args");
            if (args != null) {
                this._cmdArgs.putAll(args);
            }

            EventListenerMap map = this.getEventListenerMap();
            if (map != null) {
                // commandMethod selects the onCommand$ listener that setContent's bindings
                // registered for that command.
                String listenerName = "onCommand$" + data.get("commandMethod");

                try {
                    map.service(this.generateEvent(request, data), this, this, listenerName);
                } catch (Exception e) {
                    throw UiException.Aide.wrap(e);
                }
            }
        } else if ("updateProp".equals(cmdName)) {
            // Each entry is a bound property name and its new value; the value is stored without a
            // client update, because the client already holds it.
            BindEvaluatorX evalx = BinderUtil.getBinder(this).getEvaluatorX();
            BindContextImpl impl = new BindContextImpl(null, null, false, null, this, null);

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue().toString();

                for (Annotation anno : this.getAnnotations(key, "bind")) {
                    Object newProperty = val;

                    try {
                        // Only text wrapped in braces is converted to the bound expression's type,
                        // and only when that type is not primitive, a wrapper or String; a
                        // bean-typed target receives a parsed object, while any failure keeps the
                        // raw string.
                        boolean isJson = val.startsWith("{") && val.endsWith("}");
                        if (isJson) {
                            String value = anno.getAttribute("value");
                            ExpressionX expr = evalx.parseExpressionX((BindContext) impl, value, Object.class);
                            Class<?> targetType = evalx.getType((BindContext) impl, this, expr);
                            boolean isSimpleType = targetType.isPrimitive() || Classes.isPrimitiveWrapper(targetType) || String.class.equals(targetType);
                            if (!isSimpleType) {
                                newProperty = OBJECT_MAPPER.readValue(val, targetType);
                            }
                        }
                    } catch (Exception e) {
                        // fall back to the raw string value
                    }

                    this.setPropertyWithoutNotify(key, newProperty);
                }

                // Posted once per entry, even for keys with no bind annotation, and this triggers
                // the ZKBIND save added in setContent.
                Events.postEvent("onChange$" + key, this, null);
            }
        }

    }

    /**
     * Maps recovered client properties back onto view-model paths. For example, with VM id "vm",
     * form id "fx" and form save expression "vm.person", the mapping "fx.name" becomes
     * "vm.person.name", which starts with "vm." and so sets "person.name" on the proxy.
     */
    private void updateVmProxy(Object vmProxy, Map<String, String> props) {
        String fxId = (String) this.getAttribute("$FORM_ID$", true);
        String vmId = this.getAttribute("$VM_ID$", true) + ".";
        String fxAlias = "";
        if (fxId != null) {
            fxId = fxId + ".";
            Annotation fxAnno = this.getAnnotation("form", "save");
            if (fxAnno != null) {
                fxAlias = fxAnno.getAttribute("value");
            }
        }

        BindEvaluatorX evalx = BinderUtil.getBinder(this).getEvaluatorX();
        BindContextImpl impl = new BindContextImpl(null, null, false, null, this, null);

        for (Map.Entry<String, String> each : props.entrySet()) {
            for (Annotation anno : this.getAnnotations(each.getKey(), "bind")) {
                String propMapping = anno.getAttribute("value");
                // replace the form id prefix with the form's save expression
                if (fxId != null && propMapping.startsWith(fxId)) {
                    // Characters from the first dot onward are kept and the form id in front is
                    // replaced; without a save annotation the alias is empty, so the result starts
                    // with a dot and never matches the VM prefix.
                    propMapping = fxAlias + propMapping.substring(propMapping.indexOf(46));
                }

                if (propMapping.startsWith(vmId)) {
                    ExpressionX expr = evalx.parseExpressionX((BindContext) impl, propMapping, Object.class);
                    Class<?> evalType = evalx.getType((BindContext) impl, this, expr);
                    // Removes the VM id and its dot, leaving the property path relative to the
                    // view model.
                    propMapping = propMapping.substring(propMapping.indexOf(46) + 1);

                    try {
                        Object val = OBJECT_MAPPER.readValue(each.getValue(), evalType);
                        Fields.setByCompound(vmProxy, propMapping, val, true);
                    } catch (Exception e) {
                        // properties that cannot be restored are skipped
                    }
                }
            }
        }

    }

    /**
     * Chooses the ZK event factory from the client's eventType name; an unknown or missing type
     * gives a plain Event named after the request command and targeted at this component.
     */
    private Event generateEvent(AuRequest request, Map<String, Object> data) {
        String eventType = (String) data.get("eventType");
        Object event;
        if ("MouseEvent".equals(eventType)) {
            event = MouseEvent.getMouseEvent(request);
        } else if ("KeyboardEvent".equals(eventType)) {
            event = KeyEvent.getKeyEvent(request);
        } else if ("DropEvent".equals(eventType)) {
            event = DropEvent.getDropEvent(request);
        } else if ("InputEvent".equals(eventType)) {
            event = InputEvent.getInputEvent(request, data.get("oldValue"));
        } else if ("CheckEvent".equals(eventType)) {
            event = CheckEvent.getCheckEvent(request);
        } else if ("SelectionEvent".equals(eventType)) {
            event = SelectionEvent.getSelectionEvent(request);
        } else {
            event = new Event(request.getCommand(), this);
        }

        return (Event) event;
    }

    /**
     * Accepts every name except those that ComponentsCtrl reports as reserved attributes.
     */
    public boolean hasDynamicProperty(String name) {
        return !ComponentsCtrl.isReservedAttribute(name);
    }

    public Map<String, Object> getDynamicProperties() {
        return this._props;
    }

    public Object getDynamicProperty(String name) {
        return this._props != null ? this._props.get(name) : null;
    }

    /**
     * Stores the value, then sends only this one entry as vueData; the true flag keeps earlier
     * pending vueData updates in the same request rather than replacing them.
     */
    public void setDynamicProperty(String name, Object value) throws WrongValueException {
        Object storeValue = this.setPropertyWithoutNotify(name, value);

        try {
            this.smartUpdate("vueData", OBJECT_MAPPER.writeValueAsString(Collections.singletonMap(name, storeValue)), true);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private Object setPropertyWithoutNotify(String name, Object value) throws WrongValueException {
        if (name == null) {
            throw new WrongValueException("name required");
        } else {
            if (this._props == null) {
                this._props = new LinkedHashMap();
            }

            // Null is stored as an empty string, so the property still appears in the client data;
            // e.g. setting "x" to null sends {"x":""}.
            Object storeValue = value == null ? "" : value;
            this._props.put(name, storeValue);
            return storeValue;
        }
    }

    static {
        // Registers onRecover as an important client event, and duplicate queued requests are
        // ignored.
        addClientEvent(Fragment.class, "onRecover", CE_IMPORTANT | CE_DUPLICATE_IGNORE);
    }
}
