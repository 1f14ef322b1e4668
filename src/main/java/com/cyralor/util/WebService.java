package com.cyralor.util;

import android.content.Context;

import com.cyralor.algamaa.R;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Calls to the content web service, whose base url is the web_service_url setting. Each returns
 * the JSON body, {"result":[...]}.
 */
public class WebService {

    /** The sub-categories of a category (cid 18 Quran, 19 Khotab, 20 Anasheed, 21 Videos). */
    public String getSubCategories(Context context, String cid) throws IOException {
        // The id is URL-encoded so its text cannot add more query parameters.
        return get(context, "subcategories?cid=" + URLEncoder.encode(cid, "UTF-8"));
    }

    /** The items of a sub-category. */
    public String getItems(Context context, String scid) throws IOException {
        return get(context, "items?scid=" + URLEncoder.encode(scid, "UTF-8"));
    }

    private String get(Context context, String path) throws IOException {
        // A new client for every call.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The path is appended as is, so the setting must end with the path separator.
        HttpGet httpGet = new HttpGet(context.getResources().getString(R.string.web_service_url) + path);
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Any status but 200 becomes an IOException, so callers handle server errors like network
        // failures.
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("error " + statusCode + " while retrieving " + path);
        }
        // The body is read with the entity's charset, or UTF-8 when it names none.
        return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    }
}
