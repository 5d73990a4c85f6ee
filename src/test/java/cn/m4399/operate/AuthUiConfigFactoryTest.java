/*
 * Tests the factory that turns a LoginPageConfig into the carrier SDK's page and view configs. The
 * view config is checked for its logo choice and protocol links. The page config is checked for
 * its animations and for the view ids it hands over with each layout. Both configs are also
 * exercised together by opening the SDK's AuthActivity with them and clicking its views. Login,
 * return and custom-button clicks are recorded as names in clicks, so a test can compare which
 * fired and in what order.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthUiConfigFactoryTest extends SdkTestCase {
    /**
     * Two protocols in this order; the second link in the privacy text must open the second one.
     */
    private final LoginPageConfig config = new LoginPageConfig(new PrivacyProtocols()
            .add("用户协议", "https://example.com/user").add("隐私政策", "https://example.com/privacy"));
    private final List<String> clicks = new ArrayList<>();
    private AuthUiConfigFactory factory;
    private AuthActivity page;

    @Before
    public void setUp() {
        factory = new AuthUiConfigFactory(LayoutInflater.from(activity));
        // When no logo is configured, the SIM operator picks the default logo. With this operator,
        // the first test expects the default from MNC.CHINA_TELECOM.
        simOperator("46011");
    }

    private void simOperator(String operator) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /**
     * Opens the configured login page on the carrier SDK's stand-in; its login and return go into clicks.
     */
    private View showPage(AuthViewConfig viewConfig) {
        // AuthActivity.open only starts an intent. That intent is then built into an activity and
        // set up so its views exist, and the content view is returned for lookups.
        AuthActivity.open(activity, factory.createAuthPageConfig(config), viewConfig, new AuthActivity.Callback() {
            @Override
            public void onLogin() {
                clicks.add("login");
            }

            @Override
            public void onReturn() {
                clicks.add("return");
            }
        });
        page = Robolectric.buildActivity(AuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return page.findViewById(android.R.id.content);
    }

    private LoginPageConfig.CustomButton button(final String name) {
        // Each button records its own resource name, so clicks shows exactly which buttons were
        // wired.
        return new LoginPageConfig.CustomButton(ResUtil.id(name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(name);
            }
        });
    }

    @Test
    public void viewConfigSetsLogoAndLinksProtocols() {
        AuthViewConfig viewConfig = factory.createAuthViewConfig(config);
        assertEquals(ResUtil.id("ct_account_app_logo"), viewConfig.logoViewId);
        assertEquals(MNC.CHINA_TELECOM.defaultAppLogo(), viewConfig.logoDrawableId);
        assertEquals(ResUtil.dip(72), viewConfig.logoWidth);
        assertEquals(ResUtil.dip(72), viewConfig.logoHeight);
        // otherLoginWayShown is set as a side effect of creating the view config.
        assertTrue(factory.otherLoginWayShown);

        View content = showPage(viewConfig);
        ClickableSpan[] links = viewConfig.privacyText.getSpans(0, viewConfig.privacyText.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Clicking the second span must start the privacy web view activity with the second
        // protocol's url and title as extras.
        links[1].onClick(content.findViewById(viewConfig.privacyTextViewId));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PrivacyWebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/privacy", intent.getStringExtra("privacyProtocolUrl"));
        assertEquals("隐私政策", intent.getStringExtra("privacyProtocolTitle"));
    }

    @Test
    public void configuredLogoWinsAndALayoutLogoIsKept() {
        // A configured logo overrides the operator default.
        int configured = ResUtil.drawable("m4399_onekey_logo_mobile");
        assertEquals(configured, new AuthUiConfigFactory(LayoutInflater.from(activity))
                .createAuthViewConfig(config.setLogo(configured)).logoDrawableId);

        // An empty operator with logo 0 falls back to the default from MNC.UNKNOWN.
        simOperator("");
        config.setLogo(0);
        assertEquals(MNC.UNKNOWN.defaultAppLogo(), factory.createAuthViewConfig(config).logoDrawableId);

        // A layout whose logo view has a drawable of its own keeps it: no logo is set.
        LayoutInflater withLogo = LayoutInflater.from(activity).cloneInContext(activity);
        // Every ImageView this inflater builds already carries a drawable. Returning null for
        // other names leaves them to normal inflation.
        withLogo.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The overload that takes a parent defers to the other one, so both inflation
                // paths apply the same rule.
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if (!"ImageView".equals(name)) {
                    return null;
                }
                ImageView logo = new ImageView(context, attrs);
                logo.setImageResource(ResUtil.drawable("m4399_onekey_logo_default"));
                return logo;
            }
        });
        assertEquals(0, new AuthUiConfigFactory(withLogo).createAuthViewConfig(config).logoViewId);
    }

    @Test
    public void pageConfigHandsOverLayoutsViewsAndTransitions() {
        AuthPageConfig page = factory.createAuthPageConfig(config);
        // The enter and exit animations slide from and to the right; the other two animations stay
        // at 0.
        assertEquals(ResUtil.anim("ct_account_slide_in_right"), page.startEnterAnim);
        assertEquals(0, page.startExitAnim);
        assertEquals(0, page.finishEnterAnim);
        assertEquals(ResUtil.anim("ct_account_slide_out_right"), page.finishExitAnim);
        // Index 3 of authViewIds must be the login button. webviewViewIds goes return button,
        // progress bar, then web view.
        assertEquals(ResUtil.id("ct_account_login_btn"), page.authViewIds[3]);
        assertArrayEquals(new int[]{ResUtil.id("ct_account_webview_return"), ResUtil.id("ct_account_progressbar_gradient"),
                ResUtil.id("ct_account_webview")}, page.webviewViewIds);

        // Each view id handed over is a view of the layout handed with it.
        int[] layouts = {page.authLayoutId, page.privacyDialogLayoutId, page.webviewLayoutId};
        int[][] ids = {page.authViewIds, page.privacyDialogViewIds, page.webviewViewIds};
        for (int i = 0; i < layouts.length; i++) {
            // Each layout is inflated without a parent and each of its ids is looked up, which
            // catches an id handed over with the wrong layout. The resource name is the failure
            // message.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(layouts[i], null);
            for (int id : ids[i]) {
                assertNotNull(activity.getResources().getResourceName(id), layout.findViewById(id));
            }
        }
    }

    @Test
    public void loginAsksForConsentUntilTheBoxIsTicked() {
        View content = showPage(factory.createAuthViewConfig(config));
        CheckBox box = content.findViewById(ResUtil.id("ct_auth_privacy_checkbox"));
        View login = content.findViewById(ResUtil.id("ct_account_login_btn"));

        // Noting the latest dialog first lets awaitDialog wait for the new consent prompt.
        // Cancelling it closes the prompt and records no login.
        Dialog previous = ShadowDialog.getLatestDialog();
        login.performClick();
        Dialog prompt = awaitDialog(previous);
        click(prompt, "ct_account_dialog_cancel");
        assertFalse(prompt.isShowing());
        assertTrue(clicks.isEmpty());

        // With the box ticked, login is recorded and no new prompt opens.
        box.setChecked(true);
        login.performClick();
        assertEquals("[login]", clicks.toString());
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // The login finished the page: an unticked box then shows no prompt on it.
        box.setChecked(false);
        login.performClick();
        // settle lets any pending dialog appear before checking that none did.
        settle();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyTheFirstThreeCustomButtonsTakeClicks() {
        // The null second entry still takes one of the three slots, so only the two non-null
        // buttons among the first three are wired. The fourth and fifth are ignored.
        config.setCustomButtons(button("ct_account_nav_return"), null, button("ct_account_brand_view"),
                button("ct_account_other_login_way"), button("ct_account_insensitive_phone"));
        View content = showPage(factory.createAuthViewConfig(config));
        for (String name : new String[]{"ct_account_nav_return", "ct_account_brand_view",
                "ct_account_other_login_way", "ct_account_insensitive_phone"}) {
            content.findViewById(ResUtil.id(name)).performClick();
        }
        assertEquals("[ct_account_nav_return, ct_account_brand_view]", clicks.toString());
    }
}
