/*
 * Holds a Context and a Note, and nothing else.
 */
package com.renreria.mate.recognition

import android.content.Context
import com.renreria.mate.cloud.manager.Note

class InkToTextLocalCaching(val context: Context, val note: Note)
