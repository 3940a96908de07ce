/*
 * Applies a new media timeline to its owner, choosing behavior by kind. Kind 0 updates a
 * MaskingSource: it wraps the timeline in a MaskedTimeline, works out where a pending masking
 * period should start, marks the source prepared and publishes the timeline. If the start position
 * was applied, it also creates that period under a resolved period id. Every other kind ignores
 * the timeline and sends a state change and an event through the owner's player command queue.
 */
package unnamed;

import android.util.Pair;

public final class TimelineUpdater {
    public final int kind;
    public final Object owner;

    public TimelineUpdater(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void applyTimeline(MediaTimeline timeline) {
        PeriodId newPeriodId;
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                MaskingSource source = (MaskingSource) owner;
                TimelinePeriod period = source.period;
                TimelineWindow window = source.window;
                // Once prepared, the new timeline only replaces the old one, keeping the replaced
                // uids, and any position override of the pending period is applied again.
                if (source.isPrepared) {
                    MaskedTimeline current = source.timeline;
                    source.timeline = new MaskedTimeline(timeline, current.replacedWindowUid, current.replacedPeriodUid);
                    MaskedPeriod pendingPeriod = source.maskingPeriod;
                    if (pendingPeriod != null) {
                        source.applyPreparePosition(pendingPeriod.preparePositionOverrideUs);
                    }
                    newPeriodId = null;
                }
                else if (timeline.isEmpty()) {
                    source.timeline = source.hasRealTimeline ? new MaskedTimeline(timeline, source.timeline.replacedWindowUid, source.timeline.replacedPeriodUid) : new MaskedTimeline(timeline, TimelineWindow.SINGLE_UID, MaskedTimeline.PLACEHOLDER_UID);
                    newPeriodId = null;
                }
                else {
                    // The start position is resolved from window 0's default position in the new
                    // timeline.
                    timeline.getWindow(0, window);
                    final long defaultPositionUs = window.defaultPositionUs;
                    Object windowUid = window.uid;
                    final MaskedPeriod pendingPeriod = source.maskingPeriod;
                    long positionUs;
                    // The pending period's position is measured in the old timeline: its window
                    // offset plus the prepare position. If that equals the old window default, the
                    // new default is used instead. For example, offset 0, prepare 0 and old
                    // default 0 match, so a new default of 5,000,000 µs is taken.
                    if (pendingPeriod != null) {
                        final long preparePositionUs = pendingPeriod.preparePositionUs;
                        source.timeline.getPeriodByUid(pendingPeriod.id.periodUid, period);
                        positionUs = period.windowOffsetUs + preparePositionUs;
                        source.timeline.getWindow(0, window, 0L);
                        if (positionUs == window.defaultPositionUs) {
                            positionUs = defaultPositionUs;
                        }
                    }
                    else {
                        positionUs = defaultPositionUs;
                    }
                    // Converts the window position into a period uid and a position within that
                    // period.
                    final Pair periodPosition = timeline.getPeriodPosition(window, period, 0, positionUs);
                    final Object periodUid = periodPosition.first;
                    final long periodPositionUs = (long)periodPosition.second;
                    // After the first real timeline, the replaced uids stay fixed. Before it, they
                    // come from the new window and period.
                    if (source.hasRealTimeline) {
                        MaskedTimeline current = source.timeline;
                        source.timeline = new MaskedTimeline(timeline, current.replacedWindowUid, current.replacedPeriodUid);
                    }
                    else {
                        source.timeline = new MaskedTimeline(timeline, windowUid, periodUid);
                    }
                    final MaskedPeriod preparedPeriod = source.maskingPeriod;
                    if (preparedPeriod != null && source.applyPreparePosition(periodPositionUs)) {
                        // A period id that still points at the placeholder uid is switched to the
                        // real replaced period uid, when one exists.
                        newPeriodId = preparedPeriod.id.copyWithPeriodUid(source.timeline.replacedPeriodUid != null && preparedPeriod.id.periodUid.equals(MaskedTimeline.PLACEHOLDER_UID) ? source.timeline.replacedPeriodUid : preparedPeriod.id.periodUid);
                    }
                    else {
                        newPeriodId = null;
                    }
                }
                // All three branches end here. The flags are set before publishing, and the period
                // is created only after the timeline is public.
                source.hasRealTimeline = true;
                source.isPrepared = true;
                source.publishTimeline(source.timeline);
                if (newPeriodId != null) {
                    source.maskingPeriod.createPeriod(newPeriodId);
                }
                return;
            default:
                // The owner must be a ListenerOwner whose target is a PlayerHandle.
                final CommandQueue commands = ((PlayerHandle)((ListenerOwner)owner).target).commands;
                commands.markState(2);
                commands.sendEvent(22);
                return;
        }
    }
}
