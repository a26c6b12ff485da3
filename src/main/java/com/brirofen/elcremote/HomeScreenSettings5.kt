package com.brirofen.elcremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Keyboard and clipboard settings section of the home screen
internal class HomeScreenKeyboardSection(private val directInDelegate:MutableState<Boolean>,private val pasteDelegate:MutableState<Boolean>,private val clipDelegate:MutableState<Boolean>):Function3<ColumnScope,Composer,Int,Unit>{ override fun invoke(scope:ColumnScope,composer:Composer,changed:Int){ if((changed and 17 != 16 || !composer.skipping)){
  if(isTraceInProgress()){ traceEventStart(-316876283,changed,-1,"com.brirofen.elcremote.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:614)") }
  // These states are read during composition, so a change to any of them recomposes this section.
  val directIn=directInDelegate.value
  composer.startReplaceGroup(1026810977)
  // This uses the same once-only handler as the pointer section. It is built on the first run and
  // then reused with the delegate captured at that time.
  var onDirectIn=composer.rememberedValue()
  if(onDirectIn === Composer.Empty){
  onDirectIn={ it:Boolean -> directInDelegate.value=it }
  composer.updateRememberedValue(onDirectIn)
}
  composer.endReplaceGroup()
  SwitchRow("キー入力を都度送信する", "オフにすると、書いてから紙飛行機でまとめて送ります", directIn, onDirectIn as (Boolean) -> Unit, composer, 3126)
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val paste=pasteDelegate.value
  composer.startReplaceGroup(1026817854)
  var onPaste=composer.rememberedValue()
  if(onPaste === Composer.Empty){
  onPaste={ it:Boolean -> pasteDelegate.value=it }
  composer.updateRememberedValue(onPaste)
}
  composer.endReplaceGroup()
  SwitchRow("まとめて送信は貼り付けで送る", "相手のクリップボード経由。OS も配列も日本語入力も関係なくなります", paste, onPaste as (Boolean) -> Unit, composer, 3126)
  HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
  val clip=clipDelegate.value
  composer.startReplaceGroup(1026823037)
  var onClip=composer.rememberedValue()
  if(onClip === Composer.Empty){
  onClip={ it:Boolean -> clipDelegate.value=it }
  composer.updateRememberedValue(onClip)
}
  composer.endReplaceGroup()
  SwitchRow("クリップボードを同期", "コピーした文字を互いに持ち合います", clip, onClip as (Boolean) -> Unit, composer, 3126)
  if(isTraceInProgress()){ traceEventEnd() }
}else{
  // On a skipped pass, the three switches keep their last output.
  composer.skipToGroupEnd()
}
 }
}
