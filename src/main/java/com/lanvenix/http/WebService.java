package com.lanvenix.http;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;

import yeti.util.Convert;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;
import yeti.vm.data.PropertyDescriptor;

/**
 * Base classes for performing web services-like tasks. A web service like this has 2
 * components: an execute() method which will perform the loading, and a data converter which
 * will take input data (from a loaded URL) and turn it into a suitable format.
 */
public abstract class WebService extends ObjectValue implements ILoadRequestListener {

    /**
     * Lifecycle values held in status. execute() moves a service from STATUS_NEW to
     * STATUS_IN_PROGRESS. It then ends as SUCCESS, FAILURE or CANCELLED, and a finished service is
     * never started again.
     */
    public static final int STATUS_NEW           = 0;
    public static final int STATUS_IN_PROGRESS   = 1;
    public static final int STATUS_SUCCESS       = 2;
    public static final int STATUS_FAILURE       = 3;
    public static final int STATUS_CANCELLED     = 4;

    /** The data type exposing the service's name and context name. */
    public static final IDataType type = new WebServiceType();

    /** Data type with read-only "name" and "context" properties. */
    protected static class WebServiceType extends ObjectDataType {

        protected WebServiceType() {
            addDescriptor("name", new PropertyDescriptor(DataType.TYPE_STRING, false) {
                public IValue readValue(Object instance) {
                    return Convert.yetiValue(((WebService) instance).name);
                }
            });
            addDescriptor("context", new PropertyDescriptor(DataType.TYPE_STRING, false) {
                public IValue readValue(Object instance) {
                    // A service without a context reads a null string here instead of failing.
                    WebServiceContext ctx = ((WebService) instance).context;
                    return
                        ctx == null ?
                            Convert.yetiValue((String) null) :
                            Convert.yetiValue(ctx.getWebServiceContextName());
                }
            });
        }

    };

    /**
     * This counter is shared by every service. It gives context-less services distinct IDs, such
     * as "service:feed#1" and then "service:feed#2".
     */
    private static int uniqueCounter = 0;

    private int status = STATUS_NEW;
    private String requestId = null;
    private Error error = null;

    protected long requiredConditions;

    /** The name of the service; part of the request ID. */
    String name;
    WebServiceContext context;
    LoadGroupManager loadGroup = new LoadGroupManager();

    protected WebService() {
    }

    protected WebService(String name) {
        this();
        assert name != null : "Web service must have a name";
        this.name = name;
    }

    /**
     * WebServiceContext calls this right after it creates the service by reflection. Such
     * subclasses need a no-argument constructor, and they receive their name and context here.
     */
    protected void init(String name, WebServiceContext context) {
        this.name = name;
        this.context = context;
    }

    /** Returns the ID for this request: the service name followed by the context name, or by a
     * unique counter value if the service has no context.
     */
    protected synchronized String getRequestId() {
        // The ID is built once and cached, so later changes to name or context do not alter it.
        // For example, name "feed" in context "home" gives "service:feed/context:home".
        if (requestId == null) {
            requestId = "service:" + name;
            if (context != null) {
                requestId += "/context:" + context.getWebServiceContextName();
            } else {
                // without a context, each request gets its own counter-based ID
                synchronized (WebService.class) {
                    requestId += "#" + ++uniqueCounter;
                }
            }
        }
        return requestId;
    }

    /*--------------------------------------------------------------------------------------------*/
    /* Setups and user overridables */
    /*--------------------------------------------------------------------------------------------*/
    public abstract String getUrl();
    /**
     * Default hooks: no converter, provider, retry strategy or lock ID, no caching, and an
     * expiration of 0.
     */
    protected IDataConverter<?> getDataConverter() { return null; }
    protected ServiceProvider getServiceProvider() { return null; }
    protected RetryStrategy getRetryStrategy() { return null; }
    protected CacheMode getCacheMode() { return CacheMode.NO_CACHING; }
    protected long getCacheExpirationInterval() { return 0; }
    protected String getLockId() { return null; }
    protected int[] getSuccessCodes() { return LoadRequest.DEFAULT_SUCCESS_CODES; }

    public HttpEntity getBody() throws BodyException { return null; }

    /**
     * Hook that receives the raw response. The default always answers false.
     */
    protected boolean shouldRetryWithResponse(
            int httpStatus, Data data, Object result, Header[] headers, CookieStore cookies) {
        return false;
    }

    protected abstract void processResponse(
            int httpStatus, Data data, Object result, Header[] headers, CookieStore cookies);

    protected void processError(Error error) {
        Log.e(getClass().getName(), "Service failed with error: " + error);
    }

    /**
     * Cancels the service's pending request if the service is in progress.
     */
    public final synchronized void cancel() {
        // Only a service that is in progress can be cancelled; otherwise the call does nothing.
        // Observers are notified before finish() removes the service from its context.
        if (status == STATUS_IN_PROGRESS) {
            HttpManager.cancelRequestForListener(getRequestId(), this, true);
            status = STATUS_CANCELLED;
            notifyObservers();
            finish();
        }
    }

    /**
     * Executes the requests to retrieve the results.
     *
     * @param loadGroup The load group which this service belongs to.
     */
    public final synchronized void execute(ILoadGroup loadGroup) {
        // With assertions disabled, a null group is skipped. The service then starts only if it
        // already belongs to some group.
        assert loadGroup != null : "A load group must be provided for WebService.execute()";
        if (loadGroup != null) {
            this.loadGroup.add(loadGroup);
        }
        // The request is sent once. A repeated call while the service is in progress or finished
        // only adds the group.
        if (this.loadGroup.size() > 0 && status == STATUS_NEW) {
            status = STATUS_IN_PROGRESS;

            // informs the HTTP manager we have something to load. When we get the response, the
            // callbacks are called which inform the watchers of this request's success/failure.
            HttpManager.executeWebService(this);
            notifyObservers();
        }
    }

    public final synchronized int getStatus() {
        return status;
    }

    public final WebServiceContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getName());
        result.append('[').append(name).append(']');
        if (context != null) {
            result.append("@").append(context.getClass().getName());
            result.append('[').append(context.getWebServiceContextName()).append(']');
        }
        return result.toString();
    }

    /*--------------------------------------------------------------------------------------------*/
    /* ILoadRequestListener implementation */
    /*--------------------------------------------------------------------------------------------*/

    /** The web service should never get notified with a request's data */
    public final void requestReceivedResponse(
            String requestIdOrUrl, Data data, Object result) {
        // Responses reach a service through the package-private overload below, which also carries
        // status, headers and cookies.
        assert false : "We should not be here on a WebService!";
    }

    /** Marks the service as failed, processes the error and notifies the observers. */
    public final synchronized void requestFailed(String requestIdOrUrl, Error error) {
        // Status and error are set before processError and the observers run. finish() comes last,
        // so the context drops the service only after notifications are queued.
        this.error = error;
        status = STATUS_FAILURE;
        processError(this.error);
        notifyObservers();
        finish();
    }

    final synchronized void
    requestReceivedResponse(
            int httpStatus, Data data, Object result, Header[] headers, CookieStore cookieStore) {
        // Set first, so getStatus() called from inside processResponse already reports
        // STATUS_SUCCESS.
        status = STATUS_SUCCESS;
        processResponse(httpStatus, data, result, headers, cookieStore);
        notifyObservers();
        finish();
    }

    // just a wrapper to make sure context can be optional.
    private void notifyObservers() {
        if (context != null) {
            context.notifyObservers(this);
        }
    }

    /**
     * Removes the service from its context, so the next getService(name, true) creates a fresh
     * instance.
     */
    private void finish() {
        if (context != null) {
            context.serviceCompleted(this);
        }
    }

    @Override
    public IDataType getType() {
        return type;
    }
}
