package com.brirofen.elcremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pointer settings section of the home screen
internal class HomeScreenPointerSection(private val touchDelegate:MutableState<String>,private val cursorDelegate:MutableState<Boolean>,private val scrollPadDelegate:MutableState<Boolean>,private val padSizeDelegate:MutableState<String>,private val handleDelegate:MutableState<Boolean>,private val monBarDelegate:MutableState<Boolean>):Function3<ColumnScope,Composer,Int,Unit>{ override fun invoke(scope:ColumnScope,composer:Composer,changed:Int){ if((changed and 17 != 16 || !composer.skipping)){
  // The trace start here and the trace end at the bottom are each guarded by isTraceInProgress, so
  // a trace begun here is closed before the body returns.
  if(isTraceInProgress()){ traceEventStart(-975259162,changed,-1,"com.brirofen.elcremote.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:589)") }
  // Any value other than "touchpad" or "direct" leaves both choice rows unselected.
  val isTouchpad=(touchDelegate.value == "touchpad")
  composer.startReplaceGroup(1026767462)
  // Each handler is built once and then reused from the slot. It keeps the delegate captured on
  // that first run, so a later instance given a different MutableState still writes to the first
  // one.
  var onTouchpad=composer.rememberedValue()
  if(onTouchpad === Composer.Empty){
  onTouchpad={ touchDelegate.value="touchpad" }
  composer.updateRememberedValue(onTouchpad)
}
  composer.endReplaceGroup()
  ChoiceRow("タッチパッド", "指の動きでカーソルを動かす。タップでクリック", isTouchpad, onTouchpad as () -> Unit, composer, 3126)
  // Only the divider under the touchpad row is inset 56dp from the start. The others run full
  // width.
  HorizontalDivider(Modifier.padding(start=56.dp), 0.0f, 0L, composer, 6, 6)
  val isDirect=(touchDelegate.value == "direct")
  composer.startReplaceGroup(1026774052)
  var onDirect=composer.rememberedValue()
  if(onDirect === Composer.Empty){
  onDirect={ touchDelegate.value="direct" }
  composer.updateRememberedValue(onDirect)
}
  composer.endReplaceGroup()
  ChoiceRow("直接タッチ", "触った場所をそのままクリック", isDirect, onDirect as () -> Unit, composer, 3126)
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val showCursor=cursorDelegate.value
  composer.startReplaceGroup(1026779519)
  var onCursor=composer.rememberedValue()
  if(onCursor === Composer.Empty){
  onCursor={ it:Boolean -> cursorDelegate.value=it }
  composer.updateRememberedValue(onCursor)
}
  composer.endReplaceGroup()
  SwitchRow("端末側のカーソルを表示", "相手のマウスがどこにあるか出します", showCursor, onCursor as (Boolean) -> Unit, composer, 3126)
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val showScrollPad=scrollPadDelegate.value
  composer.startReplaceGroup(1026784898)
  var onScrollPad=composer.rememberedValue()
  if(onScrollPad === Composer.Empty){
  onScrollPad={ it:Boolean -> scrollPadDelegate.value=it }
  composer.updateRememberedValue(onScrollPad)
}
  composer.endReplaceGroup()
  SwitchRow("スクロールパッドを出す", "つまみを離すほど速く流れ続けます", showScrollPad, onScrollPad as (Boolean) -> Unit, composer, 3126)
  // This group wraps the optional pad size row. Turning the scroll pad off drops its remembered
  // handler as one block without shifting the slots of the rows below.
  composer.startReplaceGroup(1026786498)
  if(scrollPadDelegate.value){
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  // The options are rebuilt on every pass as key-to-label pairs, in PadSize declaration order.
  val padSizes=PadSize.entries.map{it.key to it.label}
  val padSize=padSizeDelegate.value
  composer.startReplaceGroup(1026792672)
  var onPadSize=composer.rememberedValue()
  if(onPadSize === Composer.Empty){
  onPadSize={ it:String -> padSizeDelegate.value=it }
  composer.updateRememberedValue(onPadSize)
}
  composer.endReplaceGroup()
  SegmentRow("パッドの大きさ", padSizes, padSize, onPadSize as (String) -> Unit, composer, 3078)
}
  composer.endReplaceGroup()
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val showHandle=handleDelegate.value
  composer.startReplaceGroup(1026798943)
  var onHandle=composer.rememberedValue()
  if(onHandle === Composer.Empty){
  onHandle={ it:Boolean -> handleDelegate.value=it }
  composer.updateRememberedValue(onHandle)
}
  composer.endReplaceGroup()
  SwitchRow("円弧メニューの引き出しを常に表示", "画面の端に細い取っ手を出します", showHandle, onHandle as (Boolean) -> Unit, composer, 3126)
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val showMonBar=monBarDelegate.value
  composer.startReplaceGroup(1026804415)
  var onMonBar=composer.rememberedValue()
  if(onMonBar === Composer.Empty){
  onMonBar={ it:Boolean -> monBarDelegate.value=it }
  composer.updateRememberedValue(onMonBar)
}
  composer.endReplaceGroup()
  SwitchRow("画面の下にモニタ一覧を出す", "触るだけで移れます(2 画面以上のとき)", showMonBar, onMonBar as (Boolean) -> Unit, composer, 3126)
  if(isTraceInProgress()){ traceEventEnd() }
}else{
  // This is reached when the change flags show nothing changed and the composer may skip. The
  // earlier output is kept.
  composer.skipToGroupEnd()
}
 }
}
