package com.renreria.mate

import android.os.Bundle

class AddNotesToGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
