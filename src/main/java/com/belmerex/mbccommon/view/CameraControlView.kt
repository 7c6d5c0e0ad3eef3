/*
 * A floating camera control panel that turns taps on its buttons into events on public subjects,
 * and shrinks or grows its arc of buttons in response to gesture events. The constructors inflate
 * the layout and wire every listener. Attaching subscribes to the settings and volume streams of
 * gestureEvent, and detaching drops those subscriptions and stops any record timer. Drag events
 * move expandProgress between 0 and 1 and apply it at once, while volume events snap the panel
 * fully open or closed. Checking the record toggle starts a once-per-second count that is
 * published and blinks the record button.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.media.MediaPlayer
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.crashlytics.android.Crashlytics
import com.belmerex.core.subject.PublishSubjectWrapper
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.event.SettingsState
import com.belmerex.mbccommon.inject.getAppComponent
import rx.subscriptions.CompositeSubscription
import kotlinx.android.synthetic.main.view_camera_control.view.*
import java.util.Timer
import java.util.TimerTask

/**
 * One instance listens to every button and tells them apart by reference identity.
 */
class CameraControlView

    : FrameLayout, View.OnClickListener, ToggleImageButton.OnCheckedChangeListener {
    // Source of the settings and volume streams; being lateinit, it must be assigned before the
    // view is attached, or the access throws.
    lateinit protected var gestureEvent: SettingsState
    // Set by hideHelp and cleared by showHelp; while true, onInterceptTouchEvent takes every touch
    // away from the children.
    private var closed: Boolean = false
    // A new Timer is created each time recording is checked; stopRecordTimer cancels it but keeps
    // the reference.
    private var timer: Timer? = null
    // Null means no override; applyLightOverride clears it only when an incoming value equals it,
    // and blocks other values until then.
    private var lightOverride: Boolean? = null
    private var songOverride: Boolean? = null
    // Read inside the posted timer block so no blink runs after detach.
    private var attached: Boolean = false
    private var blinkOn: Boolean = false
    // Reset to 0 on each record start, so the first tick publishes 1.
    private var recordSeconds: Int = 0
    // Both set in initViews to height_button divided by 1.5; for example, 60 px gives 40 px.
    internal var viewTranslateYEnd: Float = 0.toFloat()
    internal var buttonTranslateYEnd: Float = 0.toFloat()
    // Collapsed-state targets: the arc scales to 0.28 and turns 90 degrees, and the talk button
    // scales to 0.4.
    internal var buttonScaleEnd = 0.4f
    internal var scaleEnd = 0.28f
    internal var rotationEnd = 90f
    // Direction of the last drag: true for a negative distance; the volume stream uses it to
    // choose between collapse and expand.
    internal var scrollToClose: Boolean = false
    // 1 is fully expanded and 0 fully collapsed; drag handling clamps it to that range.
    private var expandProgress = 1f

    val speakerClickeds = BooleanSubject()
    class BooleanSubject : PublishSubjectWrapper<Boolean>()
    val songClickeds = BooleanSubject()
    val lightClickeds = BooleanSubject()
    val recClickeds = BooleanSubject()
    val talkClickeds = BooleanSubject()
    // helpClickeds and photoClickeds always emit 0, so only the emission itself carries meaning.
    val helpClickeds = PublishSubjectWrapper<Int>()
    val photoClickeds = PublishSubjectWrapper<Int>()
    // Emits elapsed record seconds from the Timer thread, not the main thread.
    val recTimes = PublishSubjectWrapper<Int>()

    // Replaced on every attach and unsubscribed on detach.
    protected var subscriptions = CompositeSubscription()

    // Every constructor calls initViews, so each creation path gets the same inflation and wiring.
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        initViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // The old container is released through unsubscribe() when isUnsubscribed is false, then replaced, so
        // attaching again does not keep earlier subscriptions running beside new ones.
        if (!subscriptions.isUnsubscribed) {
            subscriptions.unsubscribe()
        }
        subscriptions = CompositeSubscription()
        // Only events with a startEvent count; each one moves progress by the distance divided by
        // the view height, shrinking on negative distances and growing on positive ones.
        subscriptions.add(gestureEvent.settings.asFlowable().subscribe {
            if (it.startEvent != null) {
                if (it.distance < 0) {
                    expandProgress -= Math.abs(it.distance / height)
                    scrollToClose = true
                } else {
                    expandProgress += Math.abs(it.distance / height)
                    scrollToClose = false
                }
                // Clamps overshoot, so a progress of 1.2 becomes 1 and -0.1 becomes 0.
                expandProgress = if (expandProgress > 1) 1f else expandProgress
                expandProgress = if (expandProgress < 0) 0f else expandProgress
                applyProgress()
            }
        })
        // The emitted value is ignored; any emission snaps the panel according to the last drag
        // direction.
        subscriptions.add(gestureEvent.volume.asFlowable().subscribe {
            if (scrollToClose) {
                collapse()
            } else {
                expand()
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling first stops further ticks, and clearing attached makes any blink already
        // posted do nothing.
        stopRecordTimer()
        attached = false
        subscriptions.unsubscribe()
    }

    private fun initViews() {
        // Injection is skipped in layout editor preview.
        if (!isInEditMode) {
            context.getAppComponent().inject(this)
        }
        View.inflate(context, R.layout.view_camera_control, this)
        // Speaker is checked before its listener is assigned, so no speakerClickeds event fires
        // during construction.
        mToggleImageButtonSpeaker.isChecked = true
        mToggleImageButtonSpeaker.onCheckedChangeListener = this
        mToggleImageButtonSong.onCheckedChangeListener = this
        mToggleImageButtonLight.onCheckedChangeListener = this
        mToggleImageButtonTalk.onCheckedChangeListener = this
        mToggleImageButtonRecord.onCheckedChangeListener = this
        mImageButtonPhoto.setOnClickListener(this)
        mImageButtonHelp.setOnClickListener(this)
        val h = context.resources.getDimensionPixelSize(R.dimen.height_button)
        viewTranslateYEnd = h / 1.5f
        buttonTranslateYEnd = h / 1.5f
    }

    override fun onClick(view: View) {
        if (view === mImageButtonPhoto) {
            photoClickeds.onNext(0)
            playSnapshot()
        } else if (view === mImageButtonHelp) {
            // Help toggles the transparent overlay and disables the other buttons while it shows;
            // helpClickeds fires after the toggle.
            if (mViewTransparent.visibility == View.VISIBLE) {
                mViewTransparent.visibility = View.GONE
                setButtonEnable(true)
            } else {
                mViewTransparent.visibility = View.VISIBLE
                setButtonEnable(false)
            }
            helpClickeds.onNext(0)
        }
    }

    // The help button is not in this list, so it stays usable to close the overlay.
    private fun setButtonEnable(yn: Boolean) {
        mToggleImageButtonSpeaker.isEnabled = yn
        mToggleImageButtonSong.isEnabled = yn
        mImageButtonPhoto.isEnabled = yn
        mToggleImageButtonRecord.isEnabled = yn
        mToggleImageButtonLight.isEnabled = yn
        mToggleImageButtonTalk.isEnabled = yn
        mToggleImageButtonTalk.isEnabled = yn
    }

    private fun playSnapshot() {
        var player = MediaPlayer.create(context.applicationContext, R.raw.snapshot)
        // MediaPlayer.create returns null when it cannot make a player; that case is logged
        // instead of thrown.
        if (player != null) {
            // Each tap has its own player, released once the sound has played.
            player.setOnCompletionListener { it.release() }
            player.start()
        } else {
            Crashlytics.logException(NullPointerException("player null"))
        }
    }

    override fun onCheckedChanged(buttonView: ToggleImageButton, isChecked: Boolean) {
        // Checking speaker unchecks talk and checking talk unchecks speaker, so the two never stay
        // checked together.
        if (buttonView === mToggleImageButtonSpeaker) {
            if (isChecked) {
                mToggleImageButtonTalk.isChecked = false
            }
            speakerClickeds.onNext(isChecked)
        } else if (buttonView === mToggleImageButtonSong) {
            songClickeds.onNext(isChecked)
        } else if (buttonView === mToggleImageButtonLight) {
            lightClickeds.onNext(isChecked)
        } else if (buttonView === mToggleImageButtonRecord) {
            if (isChecked) {
                recordSeconds = 0
                timer = Timer()
                // First tick after 1 s, then one every second, so after 3 s the counts 1, 2 and 3
                // have been published; run executes on the Timer thread, which is why the blink is
                // posted to the UI thread.
                timer!!.scheduleAtFixedRate(object : TimerTask() {

                    override fun run() {
                        recordSeconds++
                        recTimes.onNext(recordSeconds)
                        post {
                            if (attached) {
                                blinkRecordButton()
                            }
                        }
                    }

                }, 1000, 1000)
            } else {
                stopRecordTimer()
                // Restores the plain image in case the timer stopped on the blinker drawable.
                mToggleImageButtonRecord.setImageResource(R.drawable.button_rec)
            }
            // Published after the timer has been started or stopped.
            recClickeds.onNext(isChecked)
        } else if (buttonView === mToggleImageButtonTalk) {
            if (isChecked) {
                mToggleImageButtonSpeaker.isChecked = false
            }
            talkClickeds.onNext(isChecked)
        }
    }

    private fun stopRecordTimer() {
        // Does nothing when no recording has started yet.
        if (timer != null) {
            timer!!.purge()
            timer!!.cancel()
        }
    }

    // Swaps between the two record drawables on each call, once per timer tick.
    fun blinkRecordButton() {
        if (blinkOn) {
            mToggleImageButtonRecord.setImageResource(R.drawable.button_rec)
        } else {
            mToggleImageButtonRecord.setImageResource(R.drawable.button_rec_blinker)
        }
        blinkOn = !blinkOn
    }

    // Re-publishes true for whichever of speaker and talk is checked; an unchecked one emits
    // nothing.
    fun restoreSpeakerAndTalk() {
        if (mToggleImageButtonSpeaker.isChecked) {
            speakerClickeds.onNext(true)
        }
        if (mToggleImageButtonTalk.isChecked) {
            talkClickeds.onNext(true)
        }
    }

    fun hideHelp() {
        closed = true
        mImageButtonHelp.visibility = View.GONE
    }

    fun showHelp() {
        closed = false
        mImageButtonHelp.visibility = View.VISIBLE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Always consume the touch so it does not pass to views underneath
        super.onTouchEvent(event)
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While closed, children never see touches; they reach onTouchEvent, which consumes them.
        return if (closed) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    fun setLightOverride(value: Boolean) {
        lightOverride = value
    }

    fun setSongOverride(value: Boolean) {
        songOverride = value
    }

    fun clearLightOverride() {
        lightOverride = null
    }

    fun clearSongOverride() {
        songOverride = null
    }

    // These four setters change isSelected, not isChecked, so they alter only the look and do not
    // go through onCheckedChanged.
    fun setSongButtonChecked(selected: Boolean) {
        mToggleImageButtonSong.isSelected = selected
    }

    fun setLightButtonChecked(selected: Boolean) {
        mToggleImageButtonLight.isSelected = selected
    }

    fun setTalkButtonChecked(selected: Boolean) {
        mToggleImageButtonTalk.isSelected = selected
    }

    fun setSpeakerButtonChecked(selected: Boolean) {
        mToggleImageButtonSpeaker.isSelected = selected
    }

    fun performHelpClick() {
        mImageButtonHelp.performClick()
    }

    fun applyLightOverride(value: Boolean) {
        // With an override of true, a value of false changes nothing; a value of true clears it
        // and then selects the button if it is not checked.
        if (lightOverride != null && lightOverride == value) {
            lightOverride = null
        }
        if (lightOverride == null && mToggleImageButtonLight.isChecked != value) {
            mToggleImageButtonLight.isSelected = value
        }
    }

    fun applySongOverride(value: Boolean) {
        if (songOverride != null && songOverride == value) {
            songOverride = null
        }
        if (songOverride == null && mToggleImageButtonSong.isChecked != value) {
            mToggleImageButtonSong.isSelected = value
        }
    }

    // Animates to the end values over 200 ms and sets progress to 0, so the next drag starts from
    // the collapsed state.
    private fun collapse() {
        ViewCompat.animate(mArcLayout).translationY(viewTranslateYEnd).rotation(
                rotationEnd).scaleX(scaleEnd).scaleY(scaleEnd).setDuration(200).start()
        ViewCompat.animate(mToggleImageButtonTalk).setDuration(200).translationY(buttonTranslateYEnd).scaleY(
                buttonScaleEnd).scaleX(buttonScaleEnd)
        hideHelp()
        expandProgress = 0f
    }

    // Mirror of collapse: returns everything to its natural size over 200 ms and sets progress to
    // 1.
    private fun expand() {
        ViewCompat.animate(mArcLayout).translationY(0f).rotation(0f).scaleX(1f).scaleY(1f).setDuration(200).start()
        ViewCompat.animate(mToggleImageButtonTalk).setDuration(200).translationY(0f).scaleY(1f).scaleX(1f)
        showHelp()
        expandProgress = 1f
    }

    private fun applyProgress() {
        // Linear interpolation applied with zero duration; at progress 0.5 with a 40 px end, the
        // arc moves 20 px, scales to 0.64 and turns 45 degrees, and the talk button scales to 0.7.
        val translateY = (viewTranslateYEnd - viewTranslateYEnd * expandProgress).toInt()
        val scaleEnd = scaleEnd + (1 - scaleEnd) * expandProgress
        val rotation = rotationEnd - rotationEnd * expandProgress
        ViewCompat.animate(mArcLayout).translationY(translateY.toFloat()).rotation(
                rotation).scaleX(scaleEnd).scaleY(scaleEnd).setDuration(0).start()
        val buttonScale = buttonScaleEnd + (1 - buttonScaleEnd) * expandProgress
        val buttonTranslateY = buttonTranslateYEnd - buttonTranslateYEnd * expandProgress
        ViewCompat.animate(mToggleImageButtonTalk).setDuration(0).translationY(
                buttonTranslateY).scaleY(buttonScale).scaleX(buttonScale).start()
        // Help changes only at the exact ends, so between them it keeps its previous state.
        if (expandProgress == 0f) {
            hideHelp()
        } else if (expandProgress == 1f) {
            showHelp()
        }
    }

}
