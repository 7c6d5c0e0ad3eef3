package com.belmerex.mbccommon.event

import com.belmerex.core.subject.BehaviorSubjectWrapper

/**
 * Carries Action values; Toggle is the only implementation defined here.
 */
class ActionState : BehaviorSubjectWrapper<ActionState.Action>() {
    interface Action
    class Toggle(val enabled: Boolean): Action
}
