/*
 * Defines three fixed composable lambdas, each stored once as a property of an internal object so
 * every caller shares the same instance. None takes parameters or reads state, so each one draws
 * identical content every time it is invoked. The first draws a checked bold label row, the second
 * a three-image grid, and the third a lock icon with a label, both coloured with Meta.
 */
package app.superchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAppearanceSettingsScreen {
  val lambda1: @Composable () -> Unit = {
    Row(
      modifier = Modifier.height(34.dp).padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A null contentDescription makes accessibility services skip the icon; the text beside it
      // carries the meaning.
      Icon(
        imageVector = Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
      )
      // Color.Unspecified lets the text fall back to its style colour or LocalContentColor instead
      // of a fixed colour.
      Text(
        text = "Human Editorial",
        modifier = Modifier.padding(start = 7.dp),
        color = Color.Unspecified,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
      )
    }
  }

  /**
   * The grid fills whatever space its parent gives it, so the caller sets its size.
   */
  val lambda2: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxSize().padding(6.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The widths split by weight 1.35 to 0.85 after padding and gap. At 200dp wide: 200 − 12 − 4
      // = 184, so this image gets 184 × 1.35 / 2.2 ≈ 112.9dp and the column ≈ 71.1dp.
      Image(
        painter = painterResource("slavic-woman-odessa.jpg"),
        contentDescription = null,
        modifier = Modifier.weight(1.35f).fillMaxHeight().clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Crop,
      )
      // The two images share weight 1 each, so they split the column height equally after the 4dp
      // gap between them.
      Column(
        modifier = Modifier.weight(0.85f).fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        Image(
          painter = painterResource("slavic-man-moscow.jpg"),
          contentDescription = null,
          modifier = Modifier.weight(1.0f).fillMaxWidth().clip(RoundedCornerShape(8.dp)),
          contentScale = ContentScale.Crop,
        )
        Image(
          painter = painterResource("city-evening.jpg"),
          contentDescription = null,
          modifier = Modifier.weight(1.0f).fillMaxWidth().clip(RoundedCornerShape(8.dp)),
          contentScale = ContentScale.Crop,
        )
      }
    }
  }

  val lambda3: @Composable () -> Unit = {
    Row(
      modifier = Modifier.height(27.dp).padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Tint and text colour both use Meta, so the icon and label render in one colour.
      Icon(
        imageVector = Icons.Outlined.Lock,
        contentDescription = null,
        modifier = Modifier.size(13.dp),
        tint = Meta,
      )
      Text(
        text = "\u0421\u043a\u043e\u0440\u043e",
        modifier = Modifier.padding(start = 6.dp),
        color = Meta,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
      )
    }
  }

}
