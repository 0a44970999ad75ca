package com.soltelor.lexikrydsord;

import android.webkit.WebViewClient;

/**
 * The chat's WebViewClient. Being set on the WebView is what keeps the chat's links inside it
 * instead of handing them to a browser.
 */
public class MyWebViewClient extends WebViewClient {
}
