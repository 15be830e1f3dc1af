package cn.callebex.n2ping.UI.Activity;

/**
 * Opens the page of a scanned login QR code ("url" extra), where the sign-in on the TV or desktop
 * is confirmed.
 */
public class WebAuthActivity extends BrowserActivity {
}
