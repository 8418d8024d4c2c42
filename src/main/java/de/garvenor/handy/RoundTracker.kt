package de.garvenor.handy

import java.util.UUID
import org.json.JSONObject

/**
 * Reine Wurf/Aufnahme-Verfolgung für den Handy-Dart-Modus.
 *
 *   - **strikte Wurf-Identität** `run:round:event`; gleiche Identität niemals doppelzählen
 *   - **Entnahme-Runde**: erst ab Take-out-Signur (oder dem deterministischen
 *     EMPTY_RESET-Fallback, wenn kein Take-out live gesehen wurde) beginnt die nächste
 *   - **Fallout**: herausgefallene Darts werden gewarnt, nie stumm verbucht
 */
class RoundTracker(val run: String = UUID.randomUUID().toString()) {

    data class Dart(
        val identity: String,
        val number: Int,
        val label: String,
        val points: Int,
        val x: Double,
        val y: Double,
    )

    /** Seiteneffekte, die der Aufrufer ausführen muss. */
    sealed interface Action {
        data class Throw(val entry: JSONObject, val identity: String, val dartNumber: Int) : Action
        data class TakeoutStarted(val episode: String) : Action
        data class TakeoutFinished(val episode: String) : Action
        data class DartFellOut(val dart: Dart?) : Action
        data object HiddenUnresolved : Action
    }

    /** Darts der laufenden Runde, in Wurfreihenfolge. */
    val darts = mutableListOf<Dart>()

    /** Aktuelle Nummer der Entnahme-Runde (1-basiert, läuft hoch nach jeder geschlossenen Runde). */
    var round: Int = 1
        private set

    private val seen = HashSet<String>()

    /** Aktive Take-out-Episode, falls bestätigt und nicht abgeschlossen. */
    private var takeoutEpisode: String? = null

    /** Verarbeitet ein live erkanntes Kameraergebnis und liefert die ausgelösten App-Aktionen. */
    fun onResult(result: JSONObject): List<Action> {
        val actions = mutableListOf<Action>()
        val status = result.optString("status")

        // Wurf registrieren — strikte Identität, niemals doppelzählen.
        if (status == "DART_CANDIDATE") {
            result.optJSONObject("entry")?.let { entry ->
                val identity = "$run:${entry.optInt("round")}:${entry.optInt("event")}"
                // Never cleared, so an identity stays blocked for the tracker's whole life, even
                // across rounds; only a new `run` starts with an empty set.
                if (seen.add(identity)) {
                    // Called before appending, so `darts.size + 1` is the 1-based number within
                    // the current round, e.g. 3 when two darts are already recorded.
                    val data = CloudProtocol.throwData(entry, identity, darts.size + 1)
                    val xy = entry.optJSONArray("board_xy_nominal_mm")
                    val record = Dart(
                        identity = identity,
                        number = darts.size + 1,
                        label = data?.optString("segment") ?: "?",
                        points = data?.optInt("points") ?: 0,
                        x = xy?.optDouble(0) ?: Double.NaN,
                        y = xy?.optDouble(1) ?: Double.NaN,
                    )
                    darts += record
                    actions += Action.Throw(entry, identity, record.number)
                }
            }
        }

        val flags = result.optJSONObject("engine_flags")
        // EMPTY_PENDING counts as a take-out even without the engine flag.
        val takeout = (flags?.optBoolean("takeout") ?: false) || status == "EMPTY_PENDING"
        val hiddenPending = flags?.optBoolean("hidden_pending") ?: false

        // Die Entnahme-Runde beginnt ERST nach dem Take-out.
        if (takeout && !hiddenPending && darts.isNotEmpty() && takeoutEpisode == null) {
            // Set only once per round, so repeated take-out results emit a single TakeoutStarted.
            takeoutEpisode = "takeout:${UUID.randomUUID()}"
            actions += Action.TakeoutStarted(takeoutEpisode!!)
        }

        // Dart durchgerutscht → warnen, niemals stumm verbuchen (Fallout).
        if (status == "DART_REMOVED") actions += Action.DartFellOut(darts.lastOrNull())

        if (status == "EMPTY_RESET") {
            if (result.optBoolean("hidden_unresolved")) actions += Action.HiddenUnresolved
            // Deterministischer Fallback: das leere Board gilt selbst als Take-out-Signur.
            if (darts.isNotEmpty() || takeoutEpisode != null) {
                // With no live take-out seen, a fresh episode id is made, so TakeoutFinished can
                // arrive without a matching TakeoutStarted.
                val episode = takeoutEpisode ?: "takeout:${UUID.randomUUID()}"
                actions += Action.TakeoutFinished(episode)
            }
            darts.clear()
            takeoutEpisode = null
            // Also advances on an empty board with no episode.
            round += 1
        }
        return actions
    }

    /** Summe der aktuellen Runde. */
    fun total(): Int = darts.sumOf { it.points }

    /**
     * Manueller Abbruch/Override: eine aktive Runde ohne Auto-Signur schließen.
     * Gibt das [Action.TakeoutFinished] zurück, oder `null` bei leerer Runde ohne
     * aktive Take-out-Episode (nichts zu quittieren).
     */
    fun abandon(): Action.TakeoutFinished? {
        if (darts.isEmpty() && takeoutEpisode == null) return null
        val episode = takeoutEpisode ?: "takeout:${UUID.randomUUID()}"
        darts.clear()
        takeoutEpisode = null
        round += 1
        return Action.TakeoutFinished(episode)
    }
}
