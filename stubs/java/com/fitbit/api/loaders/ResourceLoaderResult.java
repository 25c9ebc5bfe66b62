// Stand-in for the Fitbit Android library (com.fitbit.api.loaders): the outcome of a resource loader.
package com.fitbit.api.loaders;

public class ResourceLoaderResult<T> {

    public enum ResultType { SUCCESS, ERROR, EXCEPTION, LOGGED_OUT }

    private final ResultType resultType;
    private final T result;
    private final int responseCode;
    private final String errorMessage;
    private final Exception exception;

    private ResourceLoaderResult(ResultType resultType, T result, int responseCode, String errorMessage, Exception exception) {
        this.resultType = resultType;
        this.result = result;
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    static <T> ResourceLoaderResult<T> onSuccess(T result, int responseCode) {
        return new ResourceLoaderResult<>(ResultType.SUCCESS, result, responseCode, null, null);
    }

    static <T> ResourceLoaderResult<T> onError(int responseCode, String errorMessage) {
        return new ResourceLoaderResult<>(ResultType.ERROR, null, responseCode, errorMessage, null);
    }

    static <T> ResourceLoaderResult<T> onException(Exception exception) {
        return new ResourceLoaderResult<>(ResultType.EXCEPTION, null, 0, exception.getMessage(), exception);
    }

    static <T> ResourceLoaderResult<T> onLoggedOut(int responseCode, Exception exception) {
        return new ResourceLoaderResult<>(ResultType.LOGGED_OUT, null, responseCode, "Logged out", exception);
    }

    public boolean isSuccessful() {
        return resultType == ResultType.SUCCESS;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public T getResult() {
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }
}
