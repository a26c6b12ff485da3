/*
 * Turns physical keys, written as KeyboardEvent.code strings, into on-screen labels, key-bar rows
 * and typed-character lookups for a JIS or US layout on a Mac or Windows host. Layout and OS are
 * passed around as the plain strings below, and any OS value other than "mac" is handled as
 * Windows. Fixed key lists are concatenated into rows and pick lists. keyLabel searches a subset
 * of those lists. keyFor maps a character to a code plus a Shift flag through per-layout tables.
 */
package com.brirofen.elcremote

// キー解決の純粋ロジック。物理キーは KeyboardEvent.code 形式の文字列で表す。

const val LAYOUT_JIS = "jis"
const val LAYOUT_US = "us"
const val OS_MAC = "mac"
const val OS_WIN = "win"

/** 標準モディファイアの code。 */
val MODIFIER_CODES = setOf("ShiftLeft", "ControlLeft", "AltLeft", "MetaLeft")

/** 独自トークン(Mod/Mod2) → ネイティブ code。それ以外はそのまま返す。 */
fun resolveToken(code: String, os: String): String = when (code) {
    "Mod" -> if (os == OS_MAC) "MetaLeft" else "ControlLeft"
    "Mod2" -> if (os == OS_MAC) "MetaLeft" else "AltLeft"
    else -> code
}

/** モディファイアキー（表示ラベルは OS 別）。 */
fun modifierKeys(os: String): List<KeyDef> =
    if (os == OS_MAC) listOf(
        KeyDef("⌘", "MetaLeft"),
        KeyDef("⇧", "ShiftLeft"),
        KeyDef("⌥", "AltLeft"),
        KeyDef("⌃", "ControlLeft"),
    ) else listOf(
        KeyDef("Ctrl", "ControlLeft"),
        KeyDef("Shift", "ShiftLeft"),
        KeyDef("Alt", "AltLeft"),
        KeyDef("Win", "MetaLeft"),
    )

// --- キーバー構成（レイアウト非依存の固定キー） ---
private val EDIT_KEYS = listOf(
    KeyDef("Esc", "Escape"), KeyDef("Tab", "Tab"), KeyDef("Enter", "Enter"),
    KeyDef("BS", "Backspace"), KeyDef("Del", "Delete"),
)
private val ARROW_KEYS = listOf(
    KeyDef("←", "ArrowLeft"), KeyDef("↑", "ArrowUp"),
    KeyDef("↓", "ArrowDown"), KeyDef("→", "ArrowRight"),
)
private val NAV_KEYS = listOf(
    KeyDef("Home", "Home"), KeyDef("End", "End"),
    KeyDef("PgUp", "PageUp"), KeyDef("PgDn", "PageDown"),
    KeyDef("Ins", "Insert"), KeyDef("PrtSc", "PrintScreen"),
    KeyDef("CapsLk", "CapsLock"), KeyDef("Menu", "ContextMenu"),
)
val FUNCTION_KEYS = (1..12).map { KeyDef("F$it", "F$it") }

/** 記号キー（JIS配列）。ラベルは JIS 刻印、code は US 位置基準。 */
private val JIS_SYMBOLS = listOf(
    KeyDef("-", "Minus"), KeyDef("^", "Equal"), KeyDef("¥", "IntlYen"),
    KeyDef("@", "BracketLeft"), KeyDef("[", "BracketRight"), KeyDef(";", "Semicolon"),
    KeyDef(":", "Quote"), KeyDef("]", "Backslash"), KeyDef(",", "Comma"),
    KeyDef(".", "Period"), KeyDef("/", "Slash"), KeyDef("\\", "IntlRo"),
)
private val US_SYMBOLS = listOf(
    KeyDef("-", "Minus"), KeyDef("=", "Equal"), KeyDef("[", "BracketLeft"),
    KeyDef("]", "BracketRight"), KeyDef(";", "Semicolon"), KeyDef("'", "Quote"),
    KeyDef("\\", "Backslash"), KeyDef("`", "Backquote"), KeyDef(",", "Comma"),
    KeyDef(".", "Period"), KeyDef("/", "Slash"),
)
// --- 日本語IME制御キー（JIS配列のみ） ---
private val JIS_IME = listOf(
    KeyDef("半/全", "Backquote"), KeyDef("無変換", "NonConvert"),
    KeyDef("変換", "Convert"), KeyDef("かな", "KanaMode"),
)
// 数字行（1〜9, 0 の順）。
private val DIGITS = (1..9).map { KeyDef("$it", "Digit$it") } + KeyDef("0", "Digit0")

/**
 * Several labels repeat those of the digit row and symbols, but every code here starts with Numpad
 * or NumLock, so lookups by code never mix the two.
 */
val NUMPAD_KEYS = listOf(
    KeyDef("NumLk", "NumLock"),
    KeyDef("7", "Numpad7"), KeyDef("8", "Numpad8"), KeyDef("9", "Numpad9"),
    KeyDef("4", "Numpad4"), KeyDef("5", "Numpad5"), KeyDef("6", "Numpad6"),
    KeyDef("1", "Numpad1"), KeyDef("2", "Numpad2"), KeyDef("3", "Numpad3"),
    KeyDef("0", "Numpad0"), KeyDef(".", "NumpadDecimal"),
    KeyDef("/", "NumpadDivide"), KeyDef("*", "NumpadMultiply"),
    KeyDef("-", "NumpadSubtract"), KeyDef("+", "NumpadAdd"), KeyDef("Enter", "NumpadEnter"),
)

/**
 * Row one holds the four OS modifiers, then five edit keys, then four arrows, 13 keys in all.
 */
fun keyBarRow1(os: String): List<KeyDef> = modifierKeys(os) + EDIT_KEYS + ARROW_KEYS
/**
 * For US the row is just the eight navigation keys; JIS appends the four IME keys, giving twelve.
 */
fun keyBarRow2(layout: String): List<KeyDef> = NAV_KEYS + if (layout == LAYOUT_JIS) JIS_IME else emptyList()

/**
 * 選択可能な全キー（モディファイア＋独自トークン＋編集・矢印・ナビ＋数字＋文字＋IME＋記号＋機能キー＋テンキー＋Space）。
 */
fun allSelectableKeys(os: String, layout: String): List<KeyDef> {
    val letters = ('A'..'Z').map { KeyDef("$it", "Key$it") }
    // List order is the order offered for selection: the Mod and Mod2 tokens follow the native
    // modifiers, IME keys appear only for JIS, and the symbol set follows the layout.
    return modifierKeys(os) + listOf(
        KeyDef(if (os == OS_MAC) "⌘(Mod)" else "Ctrl(Mod)", "Mod"),
        KeyDef(if (os == OS_MAC) "⌘(切替)" else "Alt(切替)", "Mod2"),
    ) + EDIT_KEYS + ARROW_KEYS + NAV_KEYS + DIGITS + letters +
        (if (layout == LAYOUT_JIS) JIS_IME else emptyList()) +
        (if (layout == LAYOUT_JIS) JIS_SYMBOLS else US_SYMBOLS) +
        FUNCTION_KEYS + NUMPAD_KEYS + listOf(KeyDef("Space", "Space"))
}

/** code → 表示ラベル。一覧に無ければ Key/Digit 接頭辞を外した code を返す。 */
fun keyLabel(code: String, os: String, layout: String): String {
    // The tokens are answered first because no list below contains them; on a Mac both show ⌘,
    // matching resolveToken sending both to MetaLeft.
    if (code == "Mod") return if (os == OS_MAC) "⌘" else "Ctrl"
    if (code == "Mod2") return if (os == OS_MAC) "⌘" else "Alt"
    val letters = ('A'..'Z').map { KeyDef("$it", "Key$it") }
    // Only these lists are searched, so symbol codes and Space are absent: "BracketLeft" comes
    // back unchanged from the fallback, and "Backquote" gives 半/全 on JIS (row two) but stays
    // "Backquote" on US. find returns the first match, so the duplicate modifiers from row one do
    // no harm.
    val all = modifierKeys(os) + keyBarRow1(os) + keyBarRow2(layout) +
        FUNCTION_KEYS + NUMPAD_KEYS + DIGITS + letters
    return all.find { it.code == code }?.label ?: code.removePrefix("Key").removePrefix("Digit")
}

/**
 * Any locale tag beginning with ja, such as ja-JP, selects JIS; every other tag falls back to US.
 */
fun defaultLayoutFor(locale: String): String =
    if (locale.startsWith("ja")) LAYOUT_JIS else LAYOUT_US

/**
 * Only the exact string darwin selects Mac; any other platform name, e.g. linux, yields Windows.
 */
fun defaultOsFor(platform: String): String =
    if (platform == "darwin") OS_MAC else OS_WIN

/**
 * 文字 → (code, Shift が必要か)。配列に応じて記号を解決し、解決できない文字は null。
 */
fun keyFor(c: Char, layout: String): Pair<String, Boolean>? {
    // Whitespace and Latin letters are settled before any table: 'a' gives KeyA without Shift, 'A'
    // gives KeyA with Shift.
    if (c == '\t') return "Tab" to false
    if (c == '\n' || c == '\r') return "Enter" to false
    if (c == ' ') return "Space" to false
    if (c in 'a'..'z') return "Key${c.uppercaseChar()}" to false
    if (c in 'A'..'Z') return "Key$c" to true
    // Digits never need Shift and map identically on both layouts.
    DIGIT_CODES[c]?.let { return it to false }
    // The unshifted table is tried before the shifted one; '@' resolves to BracketLeft without
    // Shift on JIS, but on US it is missing from US_UNSHIFTED and becomes Digit2 with Shift.
    val unshifted = if (layout == LAYOUT_JIS) JIS_UNSHIFTED else US_UNSHIFTED
    unshifted[c]?.let { return it to false }
    val shifted = if (layout == LAYOUT_JIS) JIS_SHIFTED else US_SHIFTED
    shifted[c]?.let { return it to true }
    // Characters in no table, such as kana or accented letters, yield null.
    return null
}

private val DIGIT_CODES = mapOf(
    '1' to "Digit1", '2' to "Digit2", '3' to "Digit3", '4' to "Digit4", '5' to "Digit5",
    '6' to "Digit6", '7' to "Digit7", '8' to "Digit8", '9' to "Digit9", '0' to "Digit0",
)
// 同じ文字でも配列ごとに code と Shift 要否が異なるため、配列別の unshifted/shifted 表で解決する。
private val US_UNSHIFTED = mapOf(
    '-' to "Minus", '=' to "Equal", '[' to "BracketLeft", ']' to "BracketRight",
    ';' to "Semicolon", '\'' to "Quote", '\\' to "Backslash", ',' to "Comma",
    '.' to "Period", '/' to "Slash", '`' to "Backquote",
)
private val US_SHIFTED = mapOf(
    '!' to "Digit1", '@' to "Digit2", '#' to "Digit3", '$' to "Digit4", '%' to "Digit5",
    '^' to "Digit6", '&' to "Digit7", '*' to "Digit8", '(' to "Digit9", ')' to "Digit0",
    '_' to "Minus", '+' to "Equal", '{' to "BracketLeft", '}' to "BracketRight",
    ':' to "Semicolon", '"' to "Quote", '|' to "Backslash", '<' to "Comma",
    '>' to "Period", '?' to "Slash", '~' to "Backquote",
)
/**
 * On JIS, '¥' and '\' get their own keys, IntlYen and IntlRo, which the US tables do not use.
 */
private val JIS_UNSHIFTED = mapOf(
    '-' to "Minus", '^' to "Equal", '¥' to "IntlYen", '@' to "BracketLeft",
    '[' to "BracketRight", ';' to "Semicolon", ':' to "Quote", ']' to "Backslash",
    ',' to "Comma", '.' to "Period", '/' to "Slash", '\\' to "IntlRo",
)
/**
 * On JIS, Shift+Digit2 gives '"' rather than '@', and '_' needs Shift+IntlRo.
 */
private val JIS_SHIFTED = mapOf(
    '!' to "Digit1", '"' to "Digit2", '#' to "Digit3", '$' to "Digit4", '%' to "Digit5",
    '&' to "Digit6", '\'' to "Digit7", '(' to "Digit8", ')' to "Digit9", '=' to "Minus",
    '~' to "Equal", '|' to "IntlYen", '`' to "BracketLeft", '{' to "BracketRight",
    '+' to "Semicolon", '*' to "Quote", '}' to "Backslash", '<' to "Comma",
    '>' to "Period", '?' to "Slash", '_' to "IntlRo",
)

/** 3段目＝機能キー（F1〜F12）。 */
fun keyBarRow3(): List<KeyDef> = FUNCTION_KEYS
