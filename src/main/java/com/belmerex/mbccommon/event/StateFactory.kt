/*
 * Builds a new instance of the matching state holder on every call, with no caching. Separate
 * callers share subjects only if they pass the same instance along.
 */
package com.belmerex.mbccommon.event

class StateFactory {
    fun createTitleState() = TitleState()

    fun createCounterState() = CounterState()

    fun createResultState() = ResultState()

    fun createPairState() = PairState()

    fun createStringPairState() = StringPairState()

    fun createIntState() = IntState()

    fun createSettingsState() = SettingsState()

    fun createActionState() = ActionState()

    fun createNameState() = NameState()

    fun createPlayerState() = PlayerState()

    fun createLabelState() = LabelState()

    fun createBooleanState() = BooleanState()
}
