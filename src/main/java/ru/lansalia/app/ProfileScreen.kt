/*
 * Builds the profile screen as one full-screen Box whose children stack in declaration order: a
 * cropped background image, the title, a header card, a menu card, a logout card, an optional
 * account dialog, and the bottom navigation bar. The cards are placed by fixed vertical offsets
 * below the status bar, not by a scrolling column. Sign-in state comes only from whether
 * signedInEmail is non-blank, and it switches the header's text, colors and tap behaviour. The
 * usage data only feeds the plan label and minute count in the header subtitle. The one piece of
 * local state is showLogoutDialog: the logout card sets it, and every way out of the dialog clears
 * it. All navigation and account actions go back to the caller through lambda parameters, so the
 * screen does no work of its own.
 */
package ru.lansalia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Base text color for the screen; lighter shades elsewhere are made from it with copy(alpha =
 * ...), not from separate constants.
 */
private val ProfileNavy = Color(0xFF051350)

/**
 * Registers a single variable font file under Normal weight only; every Text below uses this
 * family while asking for Medium, SemiBold or Bold, so all of those weights are resolved from this
 * one entry.
 */
private val ProfileOnest = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal)
)

/**
 * Every parameter has a default, so ProfileScreen() with no arguments renders the signed-out state
 * with the free plan label and no-op callbacks.
 */
@Composable
fun ProfileScreen(
    usage: FrazoUsage? = null,
    signedInEmail: String? = null,
    onHomeClick: () -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onSubscriptionClick: () -> Unit = {},
    onEmailIntegrationClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    onPrivacyClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onDeleteAccountClick: () -> Unit = {},
    onLoginClick: () -> Unit = {},
) {
    // Plain remember, not rememberSaveable, so an open dialog stays open across recompositions but
    // closes if the composition is recreated, for example on a configuration change.
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Null, empty and whitespace-only emails all count as signed out, so "   " shows the sign-in
    // prompt rather than a blank title.
    val isSignedIn = !signedInEmail.isNullOrBlank()

    // orEmpty() never changes the value here because isSignedIn already rules out null; it is
    // needed only because the stored Boolean does not smart-cast signedInEmail to String.
    val profileTitle = if (isSignedIn) signedInEmail.orEmpty() else "Войти в FRAZO"
    // The code is lowercased before matching, so "PRO" and "Pro" both give "FRAZO Pro"; a null
    // usage, a null planCode or any unknown code falls through to the free-plan label.
    val planName = when (usage?.planCode?.lowercase()) {
        "pro" -> "FRAZO Pro"
        "frazo" -> "FRAZO"
        else -> "Бесплатно"
    }
    // Stays null when either usage or its availableMinutes is null, which sends the subtitle to
    // the plan-name-only branch.
    val availableMinutes = usage?.availableMinutes?.toInt()
    // Branch order matters: a signed-out user always sees the sign-in hint, even when usage data
    // with minutes is present.
    val subtitle = when {
        !isSignedIn -> "Сохраните историю и подписку"
        // Russian plural choice. For 1 or 21 the value mod 10 is 1 and mod 100 is not 11, giving
        // "минута". For 3 or 24 it gives "минуты". For 11, 13, 25 or 0 it gives "минут". A
        // negative value such as -1 also gives "минут", because Kotlin's % keeps the sign (-1 % 10
        // == -1).
        availableMinutes != null -> "$planName · $availableMinutes " + when {
            availableMinutes % 10 == 1 && availableMinutes % 100 != 11 -> "минута"
            availableMinutes % 10 in 2..4 && availableMinutes % 100 !in 12..14 -> "минуты"
            else -> "минут"
        }
        else -> planName
    }

    // Remembered so the same instances survive recomposition; both are paired with indication =
    // null below, so taps on the header and the logout card show no ripple.
    val headerInteractionSource = remember { MutableInteractionSource() }
    val logoutInteractionSource = remember { MutableInteractionSource() }

    // Later children draw above earlier ones, so the background comes first and the bottom bar
    // last; the Dialog opens in its own window regardless of its position here.
    Box(modifier = Modifier.fillMaxSize()) {
        // Crop keeps the image's aspect ratio and scales it to cover the whole screen, cutting off
        // whatever overflows.
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // statusBarsPadding comes before offset, so the 22/20 dp offset is measured from below the
        // status bar rather than from the screen edge.
        Text(
            text = "Профиль",
            color = ProfileNavy,
            fontSize = 33.6.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ProfileOnest,
            modifier = Modifier
                .statusBarsPadding()
                .offset(x = 22.dp, y = 20.dp)
        )

        // Modifier order shapes the card. The first horizontal padding insets the card 16 dp from
        // the screen edges. Shadow, background and border then draw the card within that area. The
        // last padding spaces the content inside the border. The y = 82 dp offset is again
        // relative to the status-bar inset.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .statusBarsPadding()
                .align(Alignment.TopCenter)
                .offset(y = 82.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .shadow(7.dp, RoundedCornerShape(20.dp), clip = false)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFF8FCFF).copy(alpha = 0.96f),
                            Color(0xFFEEF8FF).copy(alpha = 0.96f),
                            Color(0xFFE6F4FF).copy(alpha = 0.96f)
                        )
                    ),
                    shape = RoundedCornerShape(20.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.75f),
                    shape = RoundedCornerShape(20.dp)
                )
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .then(
                    if (!isSignedIn) {
                        // The header is tappable only when signed out, and then it triggers
                        // onLoginClick with no ripple.
                        Modifier.clickable(
                            interactionSource = headerInteractionSource,
                            indication = null,
                            onClick = onLoginClick
                        )
                    } else {
                        // For signed-in users then() receives the empty Modifier, which adds
                        // nothing, so the header ignores taps.
                        Modifier
                    }
                )
        ) {
            // A 48 dp round badge. Signed-in users get a green gradient with a green check;
            // signed-out users get a blue gradient with a navy arrow.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        brush = if (isSignedIn) {
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFFDDF9E7),
                                    Color(0xFFBDEFCF)
                                )
                            )
                        } else {
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFFDDF4FF),
                                    Color(0xFFCFEAFF)
                                )
                            )
                        },
                        shape = CircleShape
                    )
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.72f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isSignedIn) "✓" else "→",
                    color = if (isSignedIn) Color(0xFF199653) else ProfileNavy.copy(alpha = 0.72f),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ProfileOnest
                )
            }

            Spacer(modifier = Modifier.width(14.dp))

            // weight(1f) gives the text column all width left after the badge and spacer, which
            // pushes the optional chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Shows the email at 16 sp when signed in, or the sign-in prompt at 18 sp
                // otherwise.
                Text(
                    text = profileTitle,
                    color = ProfileNavy,
                    fontSize = if (isSignedIn) 16.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ProfileOnest
                )

                Spacer(modifier = Modifier.height(2.dp))

                Text(
                    text = subtitle,
                    color = ProfileNavy.copy(alpha = 0.58f),
                    fontSize = 15.1.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = ProfileOnest
                )
            }

            // The chevron appears only in the signed-out state, matching the only state in which
            // the header is clickable.
            if (!isSignedIn) {
                Text(
                    text = "›",
                    color = ProfileNavy.copy(alpha = 0.52f),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = ProfileOnest
                )
            }
        }

        // Worked height of the menu card: five rows of 46 dp, four 1 dp dividers and 2 + 2 dp
        // vertical padding make 238 dp. Starting at y = 182 it ends at 420, leaving 72 dp before
        // the logout card at 492. Because both cards use fixed offsets, extra rows or taller rows
        // would run into the logout card.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .align(Alignment.TopCenter)
                .offset(y = 182.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .shadow(7.dp, RoundedCornerShape(20.dp), clip = false)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFF8FCFF).copy(alpha = 0.96f),
                            Color(0xFFEEF8FF).copy(alpha = 0.96f),
                            Color(0xFFE6F4FF).copy(alpha = 0.96f)
                        )
                    ),
                    shape = RoundedCornerShape(20.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.75f),
                    shape = RoundedCornerShape(20.dp)
                )
                .padding(horizontal = 14.dp, vertical = 2.dp)
        ) {
            // Uses the same onSubscriptionClick callback that the bottom bar's crown button
            // receives.
            ProfileMenuRow(
                title = "Управление подпиской",
                iconType = ProfileMenuIconType.Subscription,
                onClick = onSubscriptionClick
            )
            // Dividers sit only between rows, so the last row has none under it.
            ProfileMenuDivider()

            ProfileMenuRow(
                title = "Интеграция с почтой",
                iconType = ProfileMenuIconType.Email,
                onClick = onEmailIntegrationClick
            )
            ProfileMenuDivider()

            ProfileMenuRow(
                title = "Помощь",
                iconType = ProfileMenuIconType.Help,
                onClick = onHelpClick
            )
            ProfileMenuDivider()

            ProfileMenuRow(
                title = "Политика конфиденциальности",
                iconType = ProfileMenuIconType.Privacy,
                onClick = onPrivacyClick
            )
            ProfileMenuDivider()

            ProfileMenuRow(
                title = "О FRAZO",
                iconType = ProfileMenuIconType.About,
                onClick = onAboutClick
            )
        }

        // The height is fixed at 48 dp before clickable and the inner padding, so the whole card
        // is the tap target; tapping only opens the dialog and calls no callback.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .statusBarsPadding()
                .align(Alignment.TopCenter)
                .offset(y = 492.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .shadow(6.dp, RoundedCornerShape(20.dp), clip = false)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFFFFBFB).copy(alpha = 0.94f),
                            Color(0xFFFFF5F5).copy(alpha = 0.94f),
                            Color(0xFFFFEEEE).copy(alpha = 0.94f)
                        )
                    ),
                    shape = RoundedCornerShape(20.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.78f),
                    shape = RoundedCornerShape(20.dp)
                )
                .height(48.dp)
                .clickable(
                    interactionSource = logoutInteractionSource,
                    indication = null
                ) {
                    // Only sets the flag; the choice between logging out and deleting the account
                    // is made in the dialog.
                    showLogoutDialog = true
                }
                .padding(horizontal = 14.dp)
        ) {
            // A 32 dp tinted tile holding an 18 dp canvas, leaving 7 dp of margin on each side of
            // the icon.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(Color(0xFFFFE8EA), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Logout icon: an open bracket with an arrow pointing right
                Canvas(modifier = Modifier.size(18.dp)) {
                    // Converting the dp stroke to pixels inside the draw scope keeps the line
                    // weight consistent across screen densities.
                    val stroke = 1.8.dp.toPx()
                    val color = Color(0xFFFF4F5E)

                    // Every coordinate is a fraction of the canvas size. This vertical stroke at x
                    // = 0.30 forms the back of the bracket; on the 18 dp canvas it runs from about
                    // 3.2 dp to 14.8 dp.
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.30f, size.height * 0.18f),
                        end = Offset(size.width * 0.30f, size.height * 0.82f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )

                    // Top arm of the bracket, going right from the top of the vertical stroke to x
                    // = 0.58.
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.30f, size.height * 0.18f),
                        end = Offset(size.width * 0.58f, size.height * 0.18f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )

                    // Bottom arm, mirroring the top arm at y = 0.82.
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.30f, size.height * 0.82f),
                        end = Offset(size.width * 0.58f, size.height * 0.82f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )

                    // Arrow shaft at mid-height, starting inside the bracket (x = 0.44) and ending
                    // at the tip (x = 0.84, about 15.1 dp on 18 dp).
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.44f, size.height * 0.50f),
                        end = Offset(size.width * 0.84f, size.height * 0.50f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )

                    // The two arrowhead strokes both end at the shaft tip (0.84, 0.50), one from
                    // above at y = 0.36 and one from below at y = 0.64, forming a symmetric point.
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.70f, size.height * 0.36f),
                        end = Offset(size.width * 0.84f, size.height * 0.50f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )

                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.70f, size.height * 0.64f),
                        end = Offset(size.width * 0.84f, size.height * 0.50f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                }
            }

            Spacer(modifier = Modifier.width(11.dp))

            Text(
                text = "Выйти",
                color = Color(0xFFFF4F5E),
                fontSize = 16.2.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = ProfileOnest
            )
        }

        // The dialog exists in the composition only while the flag is true; onDismissRequest,
        // raised for example by the back button or a tap outside, just clears the flag.
        if (showLogoutDialog) {
            Dialog(onDismissRequest = { showLogoutDialog = false }) {
                // Remembered inside the dialog content, so a new instance is created each time the
                // dialog opens.
                val cancelInteractionSource = remember { MutableInteractionSource() }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(10.dp, RoundedCornerShape(26.dp), clip = false)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFF8FCFF),
                                    Color(0xFFEEF8FF),
                                    Color(0xFFE7F4FF)
                                )
                            ),
                            shape = RoundedCornerShape(26.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.82f),
                            shape = RoundedCornerShape(26.dp)
                        )
                        .padding(20.dp)
                ) {
                    Text(
                        text = "Аккаунт FRAZO",
                        color = ProfileNavy,
                        fontSize = 22.4.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = ProfileOnest
                    )

                    Spacer(modifier = Modifier.height(5.dp))

                    Text(
                        text = "Что вы хотите сделать?",
                        color = ProfileNavy.copy(alpha = 0.50f),
                        fontSize = 15.1.sp,
                        fontFamily = ProfileOnest
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // The flag is cleared before the caller's callback runs, so the dialog closes
                    // whatever that callback does next.
                    ProfileAccountActionButton(
                        title = "Выйти из FRAZO",
                        subtitle = "Выйти из аккаунта на этом устройстве",
                        danger = false,
                        onClick = {
                            showLogoutDialog = false
                            onLogoutClick()
                        }
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // danger = true switches this button to the red palette used for the
                    // destructive action; it follows the same close-then-callback order.
                    ProfileAccountActionButton(
                        title = "Выйти и удалить аккаунт",
                        subtitle = "Безвозвратно удалить аккаунт и данные",
                        danger = true,
                        onClick = {
                            showLogoutDialog = false
                            onDeleteAccountClick()
                        }
                    )

                    Spacer(modifier = Modifier.height(17.dp))

                    // Cancel only closes the dialog and calls neither account callback.
                    Text(
                        text = "Отмена",
                        color = ProfileNavy.copy(alpha = 0.48f),
                        fontSize = 15.7.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = ProfileOnest,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable(
                                interactionSource = cancelInteractionSource,
                                indication = null
                            ) {
                                // Same effect as onDismissRequest above.
                                showLogoutDialog = false
                            }
                            .padding(horizontal = 18.dp, vertical = 6.dp)
                    )
                }
            }
        }

        // Composed last so it draws over the cards. Profile is marked selected and its own tap is
        // a no-op; the crown button reuses onSubscriptionClick.
        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedType = NavType.Profile,
            onHomeClick = onHomeClick,
            onHistoryClick = onHistoryClick,
            onCrownClick = onSubscriptionClick,
            onProfileClick = {}
        )
    }
}

/**
 * The danger flag chooses between the red and the blue/navy palette. The accent color appears only
 * faintly, in the border at 12% alpha and the chevron at 60%, while the title takes the full
 * danger red or the navy text color.
 */
@Composable
private fun ProfileAccountActionButton(
    title: String,
    subtitle: String,
    danger: Boolean,
    onClick: () -> Unit
) {
    val accentColor = if (danger) Color(0xFFE34B4B) else Color(0xFF168AF5)
    val textColor = if (danger) Color(0xFFE34B4B) else ProfileNavy.copy(alpha = 0.88f)
    // One interaction source per button instance, so the two dialog buttons do not share tap
    // state; with indication = null there is no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (danger) Color(0xFFFFF0F0).copy(alpha = 0.82f) else Color.White.copy(alpha = 0.62f),
                shape = RoundedCornerShape(18.dp)
            )
            .border(
                width = 1.dp,
                color = accentColor.copy(alpha = 0.12f),
                shape = RoundedCornerShape(18.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp, vertical = 13.dp)
    ) {
        // Title and subtitle share the width left after the spacer and chevron, so long subtitles
        // wrap instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = textColor,
                fontSize = 16.2.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ProfileOnest
            )

            Spacer(modifier = Modifier.height(3.dp))

            Text(
                text = subtitle,
                color = ProfileNavy.copy(alpha = 0.42f),
                fontSize = 13.2.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = ProfileOnest
            )
        }

        Spacer(modifier = Modifier.width(10.dp))

        Text(
            text = "›",
            color = accentColor.copy(alpha = 0.60f),
            fontSize = 26.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = ProfileOnest
        )
    }
}

/**
 * The 45 dp start padding equals the row's 34 dp icon tile plus its 11 dp spacer, so each divider
 * begins exactly under the row titles.
 */
@Composable
private fun ProfileMenuDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 45.dp)
            .height(1.dp)
            .background(ProfileNavy.copy(alpha = 0.07f))
    )
}

/**
 * A tappable 46 dp row made of an icon tile drawn for iconType, a title, an optional grey
 * rightText shown only when non-null, and a trailing chevron; onClick defaults to doing nothing.
 */
@Composable
private fun ProfileMenuRow(
    title: String,
    rightText: String? = null,
    iconType: ProfileMenuIconType,
    onClick: () -> Unit = {}
) {
    val interactionSource = remember { MutableInteractionSource() }

    // The fixed height and full width make the whole row the tap target, not just the text; again
    // with no ripple.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        // A 34 dp tile holding a 19 dp canvas; its width is what the divider's 45 dp inset is
        // based on.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Color(0xFFDDF3FF).copy(alpha = 0.82f), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Line icon drawn per menu entry type
            Canvas(modifier = Modifier.size(19.dp)) {
                // A thinner stroke than the logout icon's 1.8 dp, converted to pixels here for the
                // same density reason.
                val stroke = 1.7.dp.toPx()
                val color = Color(0xFF238DFF)

                // Each branch draws in fractions of the 19 dp canvas, so the icons scale with the
                // canvas size.
                when (iconType) {
                    ProfileMenuIconType.Email -> {
                        // Envelope outline spanning 12%-88% of the width and 22%-78% of the
                        // height, with small 2 dp corner radii.
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(size.width * 0.12f, size.height * 0.22f),
                            size = Size(size.width * 0.76f, size.height * 0.56f),
                            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                            style = Stroke(width = stroke)
                        )

                        // The two flap strokes start just inside the top corners (x = 0.15 and
                        // 0.85) and meet at (0.50, 0.54), forming the V of the envelope flap.
                        drawLine(
                            color = color,
                            start = Offset(size.width * 0.15f, size.height * 0.28f),
                            end = Offset(size.width * 0.50f, size.height * 0.54f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round
                        )

                        drawLine(
                            color = color,
                            start = Offset(size.width * 0.85f, size.height * 0.28f),
                            end = Offset(size.width * 0.50f, size.height * 0.54f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round
                        )
                    }

                    ProfileMenuIconType.Subscription -> {
                        // Crown outline: three peaks at y = 0.32, 0.20 and 0.32 with dips at 0.54
                        // between them, then down to a flat base at y = 0.76; close() adds the
                        // closing edge from the base's left end back to the start point.
                        val path = Path().apply {
                            moveTo(size.width * 0.12f, size.height * 0.32f)
                            lineTo(size.width * 0.31f, size.height * 0.54f)
                            lineTo(size.width * 0.50f, size.height * 0.20f)
                            lineTo(size.width * 0.69f, size.height * 0.54f)
                            lineTo(size.width * 0.88f, size.height * 0.32f)
                            lineTo(size.width * 0.78f, size.height * 0.76f)
                            lineTo(size.width * 0.22f, size.height * 0.76f)
                            close()
                        }

                        drawPath(
                            path = path,
                            color = color,
                            style = Stroke(width = stroke, cap = StrokeCap.Round)
                        )
                    }

                    ProfileMenuIconType.Help -> {
                        // Without an explicit center the circle is centered on the canvas; radius
                        // 0.39 of the width is about 7.4 dp on 19 dp.
                        drawCircle(
                            color = color,
                            radius = size.width * 0.39f,
                            style = Stroke(width = stroke)
                        )

                        // Angles are in degrees, clockwise from the 3 o'clock direction. Starting
                        // at 205 and sweeping 210 ends at 415, which is the same as 55, so the arc
                        // runs from lower left over the top to lower right and forms the hook of a
                        // question mark.
                        drawArc(
                            color = color,
                            startAngle = 205f,
                            sweepAngle = 210f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.35f, size.height * 0.22f),
                            size = Size(size.width * 0.30f, size.height * 0.34f),
                            style = Stroke(width = stroke, cap = StrokeCap.Round)
                        )

                        // The question mark's dot, below the hook at y = 0.72, filled because no
                        // Stroke style is given.
                        drawCircle(
                            color = color,
                            radius = 1.2.dp.toPx(),
                            center = Offset(size.width * 0.50f, size.height * 0.72f)
                        )
                    }

                    ProfileMenuIconType.Privacy -> {
                        // Shield outline, symmetric about x = 0.50. It goes from the top point out
                        // to the shoulders at y = 0.22 and down the sides to y = 0.60. Two cubic
                        // curves then meet at the bottom point (0.50, 0.90), and close() returns
                        // along the left shoulder edge.
                        val path = Path().apply {
                            moveTo(size.width * 0.50f, size.height * 0.10f)
                            lineTo(size.width * 0.80f, size.height * 0.22f)
                            lineTo(size.width * 0.76f, size.height * 0.60f)
                            cubicTo(
                                size.width * 0.72f, size.height * 0.75f,
                                size.width * 0.61f, size.height * 0.84f,
                                size.width * 0.50f, size.height * 0.90f
                            )
                            cubicTo(
                                size.width * 0.39f, size.height * 0.84f,
                                size.width * 0.28f, size.height * 0.75f,
                                size.width * 0.24f, size.height * 0.60f
                            )
                            lineTo(size.width * 0.20f, size.height * 0.22f)
                            close()
                        }

                        drawPath(
                            path = path,
                            color = color,
                            style = Stroke(width = stroke, cap = StrokeCap.Round)
                        )
                    }

                    ProfileMenuIconType.About -> {
                        // Information sign: the same centered circle as the help icon, a vertical
                        // stroke from y = 0.40 to 0.70, and a filled dot above it at y = 0.27.
                        drawCircle(
                            color = color,
                            radius = size.width * 0.39f,
                            style = Stroke(width = stroke)
                        )

                        drawLine(
                            color = color,
                            start = Offset(size.width * 0.50f, size.height * 0.40f),
                            end = Offset(size.width * 0.50f, size.height * 0.70f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round
                        )

                        drawCircle(
                            color = color,
                            radius = 1.2.dp.toPx(),
                            center = Offset(size.width * 0.50f, size.height * 0.27f)
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(11.dp))

        Text(
            text = title,
            color = ProfileNavy.copy(alpha = 0.84f),
            fontSize = 16.2.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = ProfileOnest
        )

        // A flexible spacer takes all the free width, so the optional rightText and the chevron
        // stay against the right edge however short the title is.
        Spacer(modifier = Modifier.weight(1f))

        // When rightText is null, both the label and its 6 dp gap are skipped, and the chevron
        // follows the spacer directly.
        if (rightText != null) {
            Text(
                text = rightText,
                color = ProfileNavy.copy(alpha = 0.40f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = ProfileOnest
            )

            Spacer(modifier = Modifier.width(6.dp))
        }

        Text(
            text = "›",
            color = ProfileNavy.copy(alpha = 0.34f),
            fontSize = 25.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = ProfileOnest
        )
    }
}
