package cn.rentalio.brain;

public final class UsageClock {
    public long used, restStart = -1, last = -1, snoozeUntil;

    /**
     * Accumulates usage while a session is in progress; five minutes of rest
     * clears the count and any snooze.
     *
     * @return true when the limit is reached or a snooze has run out.
     */
    public boolean tick(long now, boolean inProgress, boolean cooling, long limit) {
        if (last < 0) { last = now; return false; }
        // Each tick adds at most 2 s, and a backward clock step adds nothing. A 10 s gap counts as
        // 2000 ms.
        long delta = Math.max(0, Math.min(now - last, 2000L));
        last = now;
        // 300,000 ms is five minutes of rest.
        if (!inProgress) { if (restStart < 0) restStart = now; if (now - restStart >= 300_000L) { used = 0; snoozeUntil = 0; } return false; }
        if (restStart >= 0 && now - restStart >= 300_000L) { used = 0; snoozeUntil = 0; }
        restStart = -1;
        if (cooling) return false;
        // An expired snooze returns true once, then normal counting resumes.
        if (snoozeUntil > 0) { if (now < snoozeUntil) return false; snoozeUntil = 0; return true; }
        used += delta;
        return used >= limit;
    }

    public void reset(long now) { used = 0; last = now; restStart = -1; snoozeUntil = 0; }

    /**
     * Snooze lasts ten minutes (600,000 ms).
     */
    public void snooze(long now) { reset(now); snoozeUntil = now + 600_000L; }
}
