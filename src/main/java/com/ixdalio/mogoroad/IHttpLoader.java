package com.ixdalio.mogoroad;

/**
 * Main Http load responder class.
 *
 */
public interface IHttpLoader {
    /**
     * Values passed to notifyLoadingStatus: 1 when loading starts, 2 when it ends.
     */
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_ENDLOADING = 2;

    public void postProcess(int postType, Exception exception, String result, byte[] bytes);

    /**
     * Notify the parent that has called it's loading status
     * @param status 1 : Loading - 2 : End loading
     */
    public void notifyLoadingStatus(int status);
}
