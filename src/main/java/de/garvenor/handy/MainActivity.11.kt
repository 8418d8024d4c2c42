package de.garvenor.handy

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.SensorEventListener
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private lateinit var settings: Settings
    private lateinit var remote: WebRemote
    private lateinit var second: SecondCamera
    private lateinit var secondStatus: TextView
    private var secondText = ""
    // Rows that switch between stacked (portrait) and side by side (landscape).
    private lateinit var playRow: LinearLayout
    private lateinit var calibrateRow: LinearLayout
    private lateinit var homeRow: LinearLayout
    private lateinit var settingsRow: LinearLayout
    private lateinit var accountCard: LinearLayout

    /** A vertical container. */
    private fun buildColumn(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    /** Scrolling only helps on short screens; filling the viewport makes content fill the height. */
    private fun buildScroll(activity: Activity, content: View) = ScrollView(activity).apply {
        isFillViewport = true
        addView(content)
    }

    /** Layout params for column children: full width unless weighted, top margin in dp. */
    private fun Activity.buildLp(dp: (Int) -> Int, weight: Float = 0f, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
                              top: Int = 0) =
        LinearLayout.LayoutParams(
            if (weight > 0f) 0 else LinearLayout.LayoutParams.MATCH_PARENT, height, weight
        ).apply { topMargin = dp(top) }

    /** Switch with a note below it, in one column. */
    private fun Activity.buildSwitchRow(
        dp: (Int) -> Int, title: String, note: String, checked: Boolean, onChange: (Boolean) -> Unit
    ): Pair<LinearLayout, Switch> {
        val t = Switch(this).apply {
            text = title
            textSize = 15f
            setTextColor(Color.WHITE)
            typeface = Ui.text
            // The state is set before the listener is attached on the next lines, so building the
            // row does not fire onChange.
            isChecked = checked
            // The first matching state wins and the empty array matches everything, so the checked
            // entry must come first.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Ui.RED, Ui.MUTED)
            )
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Ui.RED_DARK, Ui.FIELD)
            )
            setPadding(0, dp(10), 0, dp(2))
            setOnCheckedChangeListener { _, value -> onChange(value) }
        }
        val row = buildColumn(this)
        row.addView(t, buildLp(dp))
        row.addView(Ui.label(row.context, note, 12f, Ui.MUTED))
        return row to t
    }

    /** Setzt den Schaftabstand einheitlich: gleiche Grenzen, gleiche Anzeige. */
    private fun Activity.buildSetShaft(label: TextView, mm: Double) {
        // Stored and shown values use the same clamp, e.g. 75 becomes 60 mm and -3 becomes 0 mm.
        val value = mm.coerceIn(0.0, 60.0)
        settings.detection = settings.detection.copy(second = value)
        label.text = "%.0f mm".format(value)
    }

    /** Card with a caption and the given children. */
    private fun Activity.buildSection(dp: (Int) -> Int, title: String, vararg children: View): LinearLayout =
        Ui.card(this).apply {
            addView(Ui.caption(context, title))
            children.forEach { addView(it, buildLp(dp, top = 6)) }
        }

    /** Single-line input; secret masks it as a password. */
    private fun Activity.buildField(dp: (Int) -> Int, hint: String, secret: Boolean) =
        EditText(this).apply {
            this.hint = hint
            setHintTextColor(Ui.MUTED)
            setTextColor(Color.WHITE)
            typeface = Ui.text
            textSize = 16f
            setSingleLine(true)
            // The password variation only masks input when combined with TYPE_CLASS_TEXT.
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            background = Ui.shape(Ui.FIELD, Ui.dp(context, 10f), dp(1), Ui.LINE)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }

    /** The connect card: switch to second-phone mode, or address, PIN and connect button. */
    private fun secondSection(
        section: (String, Array<View>) -> LinearLayout,
        switchRow: (String, String, Boolean, (Boolean) -> Unit) -> Pair<LinearLayout, Switch>
    ): LinearLayout {
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }

        // Address or PIN field; the PIN takes digits only.
        fun input(hint: String, value: String, pin: Boolean) = EditText(this).apply {
            this.hint = hint
            setHintTextColor(Ui.MUTED)
            setTextColor(Color.WHITE)
            typeface = Ui.text
            textSize = 15f
            setSingleLine(true)
            setText(value)
            inputType = if (pin) InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            background = Ui.shape(Ui.FIELD, Ui.dp(context, 10f), dp(1), Ui.LINE)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }

        // This is assigned before the mode branch so the lateinit field is set in both modes. The
        // last status text is reused when the card is rebuilt.
        secondStatus = Ui.label(this, secondText, 13f, Ui.SUB)
        val modeRow = switchRow(
            "Dieses Handy ist die Zweitkamera",
            "Ein zweites Handy seitlich am Board erkennt mit und gibt seine Würfe ans Haupthandy – " +
            "verdeckte Pfeile werden so gezählt. Die App startet dafür neu.",
            settings.secondCamera
        ) { value ->
            if (value != settings.secondCamera) {
                // The new mode is saved before the restart so that the next start comes up in it.
                settings.secondCamera = value
                restartApp()
            }
        }.first
        if (settings.secondCamera) {
            // The scheme is dropped so the shown address has the host:port form the main phone's
            // field expects. With no URL it shows "kein WLAN" instead.
            val url = remote.url()?.removePrefix("http://") ?: "kein WLAN"
            return section(
                "Zweites Handy", arrayOf<View>(modeRow,
                Ui.label(this, "Am Haupthandy eintragen:\n" +
                    "Adresse $url\nPIN ${settings.remotePin}\n\n" +
                    "Dann hier kalibrieren und Starten drücken.", 15f, Color.WHITE, true))
            )
        }

        val address = input("Adresse, z. B. 192.168.1.23:8180", settings.secondAddress, pin = false)
        val pin = input("PIN des Zweithandys", settings.secondPin, pin = true)
        val connect = Ui.button(this, "Verbinden", R.drawable.ic_arrow) {
            // Address and PIN are trimmed and saved before configure, so the saved values and the
            // live connection match.
            settings.secondAddress = address.text.toString().trim()
            settings.secondPin = pin.text.toString().trim()
            second.configure(settings.secondAddress, settings.secondPin)
            // An empty or unusable entry leaves second.configured false, and the status says so
            // instead of "Verbinde".
            secondText = if (second.configured) "Verbinde …" else "Kein Zweithandy eingetragen"
            secondStatus.text = secondText
            refreshTiles()
        }
        return section(
            "Zweites Handy", arrayOf<View>(modeRow,
            Ui.label(this, "Auf dem zweiten Handy „Zweitkamera“ einschalten – dort stehen Adresse und PIN.", 12f, Ui.MUTED),
            address, pin, connect, secondStatus)
        )
    }

    private fun Activity.isPortrait() =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** Lays out the rows stacked in portrait and side by side in landscape. */
    private fun applyOrientation() {
        val portrait = isPortrait()
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }

        // Portrait stacks both children, the first taking more height; landscape puts them
        // side by side with a fixed-width second child.
        fun applySide(orientation: Int, full: Boolean, dp: (Int) -> Int, row: LinearLayout, a: View, b: View) {
            row.orientation = orientation
            a.layoutParams = if (full)
                // Here -1 is MATCH_PARENT and the height 0 is shared by weight. With 1.25 against
                // 1, the first child gets about 56% of the height.
                LinearLayout.LayoutParams(-1, 0, 1.25f).apply { bottomMargin = dp(12) }
            else LinearLayout.LayoutParams(0, -1, 1f).apply { marginEnd = dp(14) }
            b.layoutParams = if (full) LinearLayout.LayoutParams(-1, 0, 1f)
            else LinearLayout.LayoutParams(dp(330), -1)
        }
        // Each row must hold exactly two children at index 0 and 1, or getChildAt returns null.
        applySide(if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, portrait, dp, playRow, playRow.getChildAt(0), playRow.getChildAt(1))
        applySide(if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, portrait, dp, calibrateRow, calibrateRow.getChildAt(0), calibrateRow.getChildAt(1))
        // In landscape the home row's first column gets a bit more room; in portrait every
        // column takes the full width.
        for (row in listOf(homeRow, settingsRow)) {
            row.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            row.getChildAt(0).layoutParams = if (portrait)
                // Here -2 is WRAP_CONTENT. With 1.15 against 1, the home row's first column gets
                // about 53% of the width.
                LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(
                    0, -2, if (row === homeRow) 1.15f else 1f).apply { marginEnd = dp(16) }
            row.getChildAt(1).layoutParams = if (portrait)
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
            else LinearLayout.LayoutParams(0, -2, 1f)
        }
        // The account card spans the width in portrait and is capped at 460 dp in landscape.
        accountCard.layoutParams = LinearLayout.LayoutParams(if (portrait) -1 else dp(460), -2)
    }
}
