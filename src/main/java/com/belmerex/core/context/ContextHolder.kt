package com.belmerex.core.context

import android.content.Context

/**
 * Holds an instance of context so it can be passed on as an argument.
 */
class ContextHolder(val context: Context)
