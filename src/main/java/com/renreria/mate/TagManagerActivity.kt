package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renreria.mate.adapter.TagManagerAdapter
import com.renreria.mate.fragment.TagManagerFragment

/**
 * The tag manager screen: the tags of the store; the one picked goes back as "TagResult", and the
 * library filters by it.
 */
class TagManagerActivity : BaseActivity(), TagManagerAdapter.TagManagerClickDelegate {

    private lateinit var fragment: TagManagerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
        setContentView(R.layout.activity_tag_manager)
        // The delegate lives only in the fragment's field, so a new fragment replaces a restored one.
        fragment = TagManagerFragment.newInstance(this)
        supportFragmentManager.beginTransaction().replace(R.id.tag_manager_container, fragment).commitNow()
    }

    override fun onManagerTagClicked(clickedTag: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("TagResult", clickedTag))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!fragment.onBackConsumed()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
