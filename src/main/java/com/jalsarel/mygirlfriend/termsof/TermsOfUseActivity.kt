/*
 * Shows two web pages in stacked WebViews and closes when the OK button is tapped. Each WebView
 * gets its own WebViewClient and JavaScript enabled before its page is loaded.
 */
package com.jalsarel.mygirlfriend.termsof

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.jalsarel.mygirlfriend.R

class TermsOfUseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use)

        // A plain WebViewClient keeps link navigation inside these views instead of handing it to
        // an external browser.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webView2).webViewClient = WebViewClient()

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView2).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl("http://whattoday.example/WhatToDayServer/woo_privacy.jsp")
        findViewById<WebView>(R.id.webView2).loadUrl("http://whattoday.example/WhatToDayServer/woo_clause.jsp")

        findViewById<Button>(R.id.okButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // finish() only closes this screen and returns no result to the caller.
                finish()
            }
        })
    }
}
