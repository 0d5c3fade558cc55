package com.example.SantetToto

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

// Shows the chat message that a notification or its bubble opens.
class ChatBubbleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(TextView(this).apply {
            text = intent.getStringExtra("message")
            textSize = 18f
            setPadding(32, 32, 32, 32)
        })
    }
}
