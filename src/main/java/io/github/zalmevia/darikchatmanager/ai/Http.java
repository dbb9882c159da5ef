/*
 * Sends the providers' HTTP calls through one shared client and turns failures into
 * ProviderException kinds. post() and get() build a request with the user agent, the extra headers
 * and a per-request timeout. send() then returns the status, the body and any Retry-After delay,
 * and turns transport errors into TIMEOUT or NETWORK. check() is a separate step that callers
 * apply to a Response; it maps non-2xx codes to RATE_LIMIT, AUTH, SERVER or BAD_REQUEST, with a
 * shortened error body as the detail.
 */
package io.github.zalmevia.darikchatmanager.ai;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The shared HTTP code for the providers: one method POSTs JSON, one method
 * GETs for the model lister.
 */
public final class Http
{
    private Http() {}

    /**
     * One client serves every call; its 5 second connect limit is separate from each request's
     * overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .proxy(ProxySelector.getDefault()) // server proxy settings are honoured
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final String USER_AGENT = "DarikChatManager/2.0 (Minecraft server plugin)";

    public static final class Response
    {
        public final int status;
        public final String body;

        /** Retry-After in millis; 0 when the provider said nothing. */
        public final long retryAfterMillis;

        Response(int status, String body, long retryAfterMillis)
        {
            this.status = status;
            this.body = body;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    /** POST JSON with an overall timeout; transport failures become
     *  {@link ProviderException}s. */
    public static Response post(String url, Map<String, String> headers, String body, long timeoutMillis)
            throws ProviderException
    {
        var request = request(url, headers, timeoutMillis)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        return send(request.build());
    }

    /** GET (the model lister). */
    public static Response get(String url, Map<String, String> headers, long timeoutMillis)
            throws ProviderException
    {
        return send(request(url, headers, timeoutMillis).GET().build());
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers, long timeoutMillis)
            throws ProviderException
    {
        HttpRequest.Builder builder;
        // URI.create throws IllegalArgumentException for malformed text, which becomes BAD_REQUEST
        // with status 0 before any network use.
        try
        {
            builder = HttpRequest.newBuilder(URI.create(url));
        }
        catch (IllegalArgumentException e)
        {
            throw new ProviderException(ProviderException.Kind.BAD_REQUEST, 0, "bad url: " + url, 0);
        }
        // The overall timeout never goes below 500 ms, so a request for 100 ms waits up to 500 ms.
        builder.timeout(Duration.ofMillis(Math.max(500, timeoutMillis)))
                .header("User-Agent", USER_AGENT);
        if (headers != null)
        {
            for (var header : headers.entrySet())
            {
                // Headers with a null or empty value are skipped.
                if (header.getValue() != null && !header.getValue().isEmpty())
                {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return builder;
    }

    private static Response send(HttpRequest request) throws ProviderException
    {
        try
        {
            var response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            long retryAfter = 0;
            String header = response.headers().firstValue("retry-after").orElse("");
            if (!header.isEmpty())
            {
                try
                {
                    // Only the seconds form is read, and fractions are kept: "2.5" becomes 2500
                    // ms.
                    retryAfter = (long) (Double.parseDouble(header.trim()) * 1000);
                }
                catch (NumberFormatException ignored)
                {
                    retryAfter = 0; // HTTP-date form is not parsed
                }
            }
            return new Response(response.statusCode(),
                    response.body() == null ? "" : response.body(), retryAfter);
        }
        catch (HttpTimeoutException e)
        {
            // HttpTimeoutException is a subclass of IOException, so it must be caught first to be
            // reported as TIMEOUT.
            throw new ProviderException(ProviderException.Kind.TIMEOUT, "timeout");
        }
        catch (IOException e)
        {
            var message = e.getMessage();
            throw new ProviderException(ProviderException.Kind.NETWORK,
                    message != null ? message : e.getClass().getSimpleName());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new ProviderException(ProviderException.Kind.TIMEOUT, "interrupted");
        }
    }

    /** Raises the response's problem as a {@link ProviderException}; passes 2xx
     *  through. */
    public static void check(Response response) throws ProviderException
    {
        int code = response.status;
        if (code >= 200 && code < 300) return;

        var detail = shortBody(response.body);
        // Only 429 and 5xx pass on the Retry-After delay; the other codes set it to 0.
        if (code == 429)
        {
            throw new ProviderException(ProviderException.Kind.RATE_LIMIT, code, detail, response.retryAfterMillis);
        }
        if (code == 401 || code == 403)
        {
            throw new ProviderException(ProviderException.Kind.AUTH, code, detail, 0);
        }
        if (code >= 500)
        {
            throw new ProviderException(ProviderException.Kind.SERVER, code, detail, response.retryAfterMillis);
        }
        // Every other non-2xx code, such as 400, 404 or a 3xx that was not followed, counts as
        // BAD_REQUEST.
        throw new ProviderException(ProviderException.Kind.BAD_REQUEST, code, detail, 0);
    }

    /**
     * A provider error body, trimmed for messages. When the body has a JSON
     * "message" field, its text is used; the result is cut to 200 characters.
     */
    static String shortBody(String body)
    {
        if (body == null) return "";
        // Whitespace is collapsed first, so a pretty-printed body still matches on one line.
        String text = body.replaceAll("\\s+", " ").trim();
        // The first "message" string of 1 to 300 non-quote characters wins, so {"error":
        // {"message": "Invalid key"}} gives "Invalid key"; without a match, the whole collapsed
        // body is used.
        var matcher = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]{1,300})\"").matcher(text);
        if (matcher.find()) text = matcher.group(1);
        // Text over 200 characters is cut to 200 and an ellipsis is added.
        return text.length() > 200 ? text.substring(0, 200) + "\u2026" : text;
    }
}
