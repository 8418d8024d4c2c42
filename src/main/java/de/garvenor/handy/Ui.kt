/*
 * Builds the app's dark-styled views in code: a fixed color palette, two fonts loaded from assets,
 * dp-to-pixel conversion, and factory functions for cards, labels, buttons, icons and spacers.
 * init must run before label is called with its default font, because display and text are
 * lateinit and reading them earlier throws. Buttons keep their text view tagged "text" so setText
 * can find and replace it later. showSetupCheck rebuilds a container from a SetupCheck.Result,
 * while DartRow and Tile keep references to their child views so their set methods can update them
 * in place.
 */
package de.garvenor.handy

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Zentrale Farben, Schriften und Bausteine der Oberfläche.
 * Alle Größen werden in dp/sp umgerechnet.
 */
object Ui {
    // Palette
    val BG = Color.parseColor("#0A0D14")
    val BAR = Color.parseColor("#0B0F17")
    val NAV = Color.parseColor("#0D121C")
    val CARD = Color.parseColor("#111723")
    val CARD_HI = Color.parseColor("#172033")
    val FIELD = Color.parseColor("#161E2D")
    val LINE = Color.parseColor("#222C3D")
    val LINE_HI = Color.parseColor("#34445E")
    val TEXT = Color.parseColor("#F3F6FB")
    val SUB = Color.parseColor("#C3CEDE")
    val MUTED = Color.parseColor("#8A96A8")
    val RED = Color.parseColor("#E5484D")
    val RED_HI = Color.parseColor("#F05A5F")
    val RED_DARK = Color.parseColor("#2C1318")
    val CYAN = Color.parseColor("#3EC6FF")
    val CYAN_LIGHT = Color.parseColor("#69DAFF")
    val GREEN = Color.parseColor("#3DDC97")
    val AMBER = Color.parseColor("#F5B54A")
    val PINK = Color.parseColor("#FF949F")

    /**
     * Both fonts are only assigned in init; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var display: Typeface
    lateinit var text: Typeface

    fun init(context: Context) {
        // If the asset is missing or unreadable, runCatching swallows the error and the platform
        // default typeface is used instead.
        display = runCatching { Typeface.createFromAsset(context.assets, "fonts/Orbitron.ttf") }
            .getOrDefault(Typeface.DEFAULT_BOLD)
        text = runCatching { Typeface.createFromAsset(context.assets, "fonts/SpaceGrotesk.ttf") }
            .getOrDefault(Typeface.DEFAULT)
    }

    /**
     * Scales by the screen density; at density 2.0, 16f becomes 32f pixels.
     */
    fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    /**
     * toInt truncates, so at density 1.5 a value of 1 gives 1.5 and then 1 pixel.
     */
    fun Context.px(value: Int): Int = dp(this, value.toFloat()).toInt()

    fun shape(color: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            // A stroke of 0 or less draws no border, and strokeColor is then ignored.
            if (stroke > 0) setStroke(stroke, strokeColor)
        }

    fun card(context: Context, color: Int = CARD, border: Int = LINE, radius: Int = 16): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The corner radius is given in dp and converted here, and the border is always 1 dp
            // wide.
            background = shape(color, dp(context, radius.toFloat()), context.px(1), border)
            val p = context.px(16)
            setPadding(p, p, p, p)
        }

    fun label(
        context: Context,
        text: String = "",
        size: Float = 14f,
        color: Int = TEXT,
        bold: Boolean = false,
        font: Typeface = Ui.text,
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        // With bold set, a bold style is derived from the chosen font rather than switching to a
        // different font.
        typeface = if (bold) Typeface.create(font, Typeface.BOLD) else font
    }

    fun caption(context: Context, text: String): TextView =
        label(context, text.uppercase(), 11f, MUTED).apply { letterSpacing = 0.12f }

    fun title(context: Context, text: String, size: Float = 22f): TextView =
        label(context, text, size, Color.WHITE, bold = true, font = display)

    /**
     * Chooses the button's fill and border colors in button.
     */
    enum class Kind { PRIMARY, SECONDARY, GHOST }

    /**
     * The result is a horizontal row with an optional icon followed by a bold label, and the whole
     * row handles the click.
     */
    fun button(
        context: Context,
        text: String,
        icon: Int? = null,
        kind: Kind = Kind.SECONDARY,
        action: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = context.px(52)
        setPadding(context.px(16), context.px(10), context.px(16), context.px(10))
        val bg = when (kind) {
            Kind.PRIMARY -> RED
            Kind.SECONDARY -> FIELD
            Kind.GHOST -> Color.TRANSPARENT
        }
        // PRIMARY uses the same color for fill and border, so its border is not visible; GHOST is
        // transparent on both, so only the ripple shows on touch.
        val stroke = when (kind) {
            Kind.PRIMARY -> RED
            Kind.SECONDARY -> LINE
            Kind.GHOST -> Color.TRANSPARENT
        }
        // The press effect is a white ripple at alpha 60 drawn over the rounded background.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(60, 255, 255, 255)),
            shape(bg, dp(context, 12f), context.px(1), stroke),
            null,
        )
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
        if (icon != null) {
            // The call is qualified with this@Ui to reach the icon function rather than the icon
            // parameter. These 20 dp params replace the 20 dp params that icon already set, adding
            // only the margin.
            addView(this@Ui.icon(context, icon, Color.WHITE, 20), LinearLayout.LayoutParams(context.px(20), context.px(20)).apply {
                marginEnd = context.px(10)
            })
        }
        addView(
            label(context, text, 15f, Color.WHITE, bold = true).apply {
                // setText looks up this tag, so it must match the string used there.
                tag = "text"
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
        )
    }

    fun setText(button: View, text: String) {
        // Searches the view and its descendants; if nothing carries the tag, nothing happens.
        button.findViewWithTag<TextView>("text")?.text = text
    }

    fun icon(context: Context, res: Int, tint: Int, size: Int = 22): ImageView =
        ImageView(context).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(tint)
            // Any layout params passed to addView later replace these.
            layoutParams = ViewGroup.LayoutParams(context.px(size), context.px(size))
        }

    /** Farbe einer Ampelstufe. */
    fun levelColor(level: SetupCheck.Level) = when (level) {
        SetupCheck.Level.GREEN -> GREEN
        SetupCheck.Level.YELLOW -> AMBER
        SetupCheck.Level.RED -> RED
    }

    /** Zeigt das Ergebnis des Aufbau-Checks in [target]; ohne Ergebnis wird [target] ausgeblendet. */
    fun showSetupCheck(target: LinearLayout, result: SetupCheck.Result?) {
        val context = target.context
        // Clearing first means repeated calls replace the content instead of adding to it.
        target.removeAllViews()
        if (result == null) {
            target.visibility = View.GONE
            return
        }
        target.visibility = View.VISIBLE
        target.addView(caption(context, "Aufbau-Check"))
        target.addView(
            label(context, result.title, 20f, levelColor(result.verdict), true, display).apply {
                setPadding(0, context.px(4), 0, context.px(6))
            },
        )
        for (item in result.items) {
            target.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, context.px(3), 0, context.px(3))
                addView(View(context).apply {
                    // A 5 dp radius on a 10 dp square turns the dot into a circle.
                    background = shape(levelColor(item.level), dp(context, 5f))
                }, LinearLayout.LayoutParams(context.px(10), context.px(10)).apply { marginEnd = context.px(8) })
                addView(
                    label(context, item.title, 13f, SUB, bold = true),
                    LinearLayout.LayoutParams(context.px(110), ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                addView(
                    label(context, item.value, 13f, MUTED),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            })
        }
        for (hint in result.hints) {
            target.addView(
                label(context, "→ $hint", 13f, Color.WHITE).apply {
                    setPadding(0, context.px(6), 0, 0)
                },
            )
        }
    }

    fun gap(context: Context, h: Int): View =
        View(context).apply { layoutParams = LinearLayout.LayoutParams(1, context.px(h)) }

    fun frame(context: Context): FrameLayout = FrameLayout(context)

    /**
     * Treffer-Eintrag in der Dart-Liste: Nummer · Trefferfeld · Zusatzzeile.
     * [set] trägt den Treffer ein; ohne Treffer bleiben Feld und Rahmen grau.
     */
    class DartRow(context: Context, number: Int) {
        // Starts with a gray dash until set records a hit.
        val hit = label(context, "—", 22f, Color.parseColor("#5F6B7E"), true, display)
        val sub = label(context, "", 12f, MUTED)
        val view: LinearLayout

        init {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = shape(
                    Color.parseColor("#0F141E"),
                    dp(context, 12f),
                    context.px(1),
                    Color.parseColor("#1C2433"),
                )
                setPadding(context.px(10), context.px(8), context.px(12), context.px(8))
            }
            // The number badge is a 40 dp rounded square placed left of the hit and detail lines.
            val badge = label(context, number.toString(), 14f, MUTED, true).apply {
                gravity = Gravity.CENTER
                background = shape(FIELD, dp(context, 10f))
            }
            row.addView(badge, LinearLayout.LayoutParams(context.px(40), context.px(40)).apply { marginEnd = context.px(12) })
            row.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(hit)
                addView(sub)
            })
            view = row
        }

        // A null text restores the gray dash and dim border, and any other text shows in white
        // with a brighter border. detail is written in both cases.
        fun set(text: String?, detail: String) {
            hit.text = text ?: "—"
            hit.setTextColor(if (text == null) Color.parseColor("#5F6B7E") else Color.WHITE)
            sub.text = detail
            // The cast relies on init having set a GradientDrawable background, and setStroke
            // changes that drawable in place.
            val bg = view.background as GradientDrawable
            bg.setStroke(view.context.px(1), Color.parseColor(if (text == null) "#1C2433" else "#2B3850"))
        }
    }

    /** Kleine Kennzahl mit farbigem Punkt und Zusatzzeile. */
    class Tile(context: Context, caption: String) {
        val dot = View(context).apply { background = shape(MUTED, dp(context, 5f)) }
        /**
         * Long values are cut to one line ending in an ellipsis, while the detail may use up to
         * three lines.
         */
        val value = label(context, "–", 15f, TEXT, bold = true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val detail = label(context, "", 12f, MUTED).apply { maxLines = 3 }
        val view: LinearLayout

        init {
            val card = card(context, radius = 14).apply {
                addView(Ui.caption(context, caption))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, context.px(6), 0, context.px(2))
                    addView(dot, LinearLayout.LayoutParams(context.px(10), context.px(10)).apply { marginEnd = context.px(8) })
                    addView(value)
                })
                addView(detail)
            }
            view = card
        }

        fun set(text: String, color: Int, more: String = "") {
            value.text = text
            (dot.background as GradientDrawable).setColor(color)
            detail.text = more
            // An empty more hides the detail line so the card takes no space for it.
            detail.visibility = if (more.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
