/*
 * Publishes Action events; Toggle carries an enabled flag.
 */
package com.belmerex.mbccommon.event

import com.belmerex.core.subject.PublishSubjectWrapper

class ActionState : PublishSubjectWrapper<ActionState.Action>() {
    interface Action
    class Toggle(val enabled: Boolean): Action
}
