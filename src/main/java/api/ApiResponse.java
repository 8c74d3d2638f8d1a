package api;

/**
 * The pay flow's HTTP answer: whether it was 2xx, its body, and its status. A call that got no
 * answer has status -1 and no body.
 */
public final class ApiResponse {
    private final boolean success;
    private final String body;
    private final int responseCode;

    public ApiResponse(boolean success, String body, int responseCode) {
        this.success = success;
        this.body = body;
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getStatusCode() {
        return responseCode;
    }
}
