/*
 * An inline rating prompt that shows one line of text and up to three buttons, which it relabels
 * to step through questions. It opens by asking whether the user likes the app. "No" leads to a
 * feedback question and "yes" leads to a question about leaving a mark. Every button on those two
 * later screens emits this view through one of four subjects and then hides the view, so
 * subscribers decide what happens next. compact only takes effect if it is set before the view is
 * attached.
 */
package com.ralvarel.plcbabymoov.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.core.subject.PublishSubjectWrapper
import com.belmerex.core.util.dip
import com.belmerex.core.widget.TintButton

class RatingView : LinearLayout {

    /**
     * Each subject's onNext is passed this view.
     */
    val eventDialogNever = PublishSubjectWrapper<RatingView>()
    val eventDialogLater = PublishSubjectWrapper<RatingView>()

    val eventLike = PublishSubjectWrapper<RatingView>()
    val eventDislike = PublishSubjectWrapper<RatingView>()

    /**
     * This is read only in onAttachedToWindow.
     */
    var compact = false

    constructor(context: Context) : super(context) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupViews()
    }

    fun setupViews() {
        // Dependency injection is skipped in the layout editor preview.
        if (isInEditMode.not()) {
            context.appComponent.inject(this)
        }

        // This is an opaque black ARGB value.
        setBackgroundColor(0xff000000.toInt())

        // The layout is inflated into this view, so the findViewById calls below resolve its
        // children. It has to run before showLikeQuestion.
        inflate(context, R.layout.rating_view, this)

        showLikeQuestion()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Compact mode uses 30 dp horizontal and 10 dp vertical padding and keeps the current
        // orientation. Otherwise the view stacks vertically and stretches to the full width.
        // Changing layoutParams here relies on them being set, which holds once the view is
        // attached.
        if (compact) {
            val size = dip(30).toInt()
            val size2 = dip(10).toInt()
            setPadding(size, size2, size, size2)
        } else {
            val size = dip(10).toInt()
            setPadding(size, size, size, size)
            orientation = LinearLayout.VERTICAL
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Each show method rewrites the text and replaces the click listeners on the same three
     * buttons, so only the current screen's handlers stay active.
     */
    fun showLikeQuestion() {
        // The app name is filled into the question's format string.
        findViewById<TextView>(R.id.textView).text = resources.getString(R.string.app_eval_like_question, resources.getString(R.string.app_name))

        findViewById<TintButton>(R.id.button1).setText(R.string.app_eval_non)
        findViewById<TintButton>(R.id.button1).setOnClickListener {
            showFeedbackQuestion()
        }
        findViewById<TintButton>(R.id.button2).setText(R.string.app_eval_oui)
        findViewById<TintButton>(R.id.button2).setOnClickListener {
            showMarkQuestion()
        }
        findViewById<TintButton>(R.id.button3).visibility = GONE
    }

    fun showMarkQuestion() {
        findViewById<TextView>(R.id.textView).setText(R.string.app_eval_mark_question)

        findViewById<TintButton>(R.id.button1).setText(R.string.app_eval_never)
        findViewById<TintButton>(R.id.button1).setOnClickListener {
            eventDialogNever.onNext(this)
            visibility = GONE
        }
        findViewById<TintButton>(R.id.button2).setText(R.string.app_eval_later)
        findViewById<TintButton>(R.id.button2).setOnClickListener {
            eventDialogLater.onNext(this)
            visibility = GONE
        }
        // button3 is made visible again because the first question hid it.
        findViewById<TintButton>(R.id.button3).visibility = VISIBLE
        findViewById<TintButton>(R.id.button3).setText(R.string.app_eval_oui)
        findViewById<TintButton>(R.id.button3).setOnClickListener {
            eventLike.onNext(this)
            visibility = GONE
        }
    }

    fun showFeedbackQuestion() {
        findViewById<TextView>(R.id.textView).setText(R.string.app_eval_feedback_question)

        findViewById<TintButton>(R.id.button1).setText(R.string.app_eval_non)
        findViewById<TintButton>(R.id.button1).setOnClickListener {
            // "No" here emits eventDialogLater, the same signal as "later" on the mark question.
            // "Yes" emits eventDislike.
            eventDialogLater.onNext(this)
            visibility = GONE
        }
        findViewById<TintButton>(R.id.button2).setText(R.string.app_eval_oui)
        findViewById<TintButton>(R.id.button2).setOnClickListener {
            eventDislike.onNext(this)
            visibility = GONE
        }

        findViewById<TintButton>(R.id.button3).visibility = GONE
    }
}
