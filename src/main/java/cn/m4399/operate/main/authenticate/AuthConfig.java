/*
 * Parses the server's authentication-config response into display text, optional skip and close
 * actions, a main button and an optional extra link, then picks the dialogType that
 * AuthDialogFactory uses to choose a dialog subclass. parse maps the raw status to 50, 54 or 51,
 * reads the "config" node, and derives dialogType from which buttons and links are present. Each
 * link carries a type, which AuthStep.createStep turns into a step, and a value, which is passed
 * to that step.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

class AuthConfig implements ResponseParser {

    // 已提交，审核中
    static final int TYPE_AUDITING = 1;
    // 1个主按钮, 没有链接文字
    static final int TYPE_UNARY = 2;
    // 主按钮有2个链接， 没有链接文字
    static final int TYPE_AND = 3;
    // 1个主按钮， 有链接文字
    static final int TYPE_OTHER = 4;
    /**
     * TYPE_OR shares the value 4 with TYPE_OTHER, so the default type set in parse already selects
     * the OR dialog in AuthDialogFactory.
     */
    static final int TYPE_OR = TYPE_OTHER;
    String title;
    String content;
    String tips;
    Action skipButton; // not-null if server returns this property
    Action closeButton;
    ButtonComplex mainButton;
    ButtonComplex otherLink;
    int dialogType;
    int status;

    AuthConfig() {
    }

    /**
     * Drives actionEnabled in AuthDialog's builder; it is true whenever btn_skip was a JSON
     * object, even one with an empty name.
     */
    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * Returns null when the node is absent, which callers treat as the button not being offered; a
     * missing name or func becomes an empty string through optString.
     */
    Action parseAction(JSONObject node) {
        if (node != null) {
            Action button = new Action();
            button.name = node.optString("name");
            button.func = node.optString("func");

            return button;
        }

        return null;
    }

    ButtonComplex parseComplexButton(JSONObject node) {
        if (node != null) {
            ButtonComplex button = new ButtonComplex();
            button.name = node.optString("name");
            button.func = node.optString("func");

            // Buttons whose func is "close" never get links, so for them firstLink stays null and
            // hasSecondLink is false.
            if (!"close".equals(button.func)) {
                JSONArray urls = node.optJSONArray("url");
                if (urls != null) {
                    int len = urls.length();
                    // Only the first two url entries are read; any further entries are ignored.
                    if (len > 0) {
                        JSONObject link = urls.optJSONObject(0);
                        button.firstLink = new Link(link.optString("type"), link.optString("value"));
                    }
                    if (len > 1) {
                        JSONObject link = urls.optJSONObject(1);
                        button.secondLink = new Link(link.optString("type"), link.optString("value"));
                    }
                }
            }

            return button;
        }

        return null;
    }

    /**
     * Raw status 1 becomes 50 and 2 becomes 54; anything else, including a missing field (optInt
     * gives 0), becomes 51.
     */
    private int mapStatus(int status) {
        if (status == 1) {
            return 50;
        }

        if (status == 2) {
            return 54;
        }

        return 51;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        // Requires HTTP 200 and, as checked by JsonChecker, a "code" of 200 plus a "result" field
        // in the body.
        return statusCode == HttpURLConnection.HTTP_OK &&
                new JsonChecker().equal(HttpURLConnection.HTTP_OK, "code")
                        .has("result")
                        .check(response);
    }

    @Override
    public void parse(JSONObject response) {
        status = mapStatus(response.optInt("status"));

        // 默认为 TYPE_OTHER，其它情况根据返回的属性再修正为具体的
        dialogType = TYPE_OTHER;
        // When "config" is missing, every display field and button stays null and dialogType stays
        // TYPE_OTHER; AuthFlow then reports a missing config because mainButton is null, unless
        // the status was 50.
        JSONObject node = response.optJSONObject("config");
        if (node != null) {
            // 提示文字
            title = node.optString("title");
            content = node.optString("content");
            tips = node.optString("tips");
            // 跳过按钮
            skipButton = parseAction(node.optJSONObject("btn_skip"));
            // 链接文字
            otherLink = parseComplexButton(node.optJSONObject("other_link"));
            // 关闭按钮
            closeButton = parseAction(node.optJSONObject("btn_x"));
            // 主按钮
            JSONArray buttons = node.optJSONArray("buttons");
            if (buttons != null) {
                mainButton = parseComplexButton(buttons.optJSONObject(0));
            }

            // Trace: status 54 with a main button whose func is "close" gives TYPE_AUDITING;
            // status 54 with any other main button gives TYPE_OR; a second url then switches to
            // TYPE_AND; any other_link finally forces TYPE_OR, so the later checks win.
            dialogType = TYPE_UNARY;
            if (mainButton != null) {
                if (status == 54) {
                    scanDialogType();
                }
                if (mainButton.hasSecondLink()) {
                    dialogType = TYPE_AND;
                }
            }
            if (otherLink != null) {
                dialogType = TYPE_OR;
            }

            return;
        }
    }

    private void scanDialogType() {
        if (mainButton.isClose()) {
            dialogType = TYPE_AUDITING;
        } else {
            dialogType = TYPE_OR;
        }
    }

    static class Action {
        String name;
        String func;
    }

    static class ButtonComplex extends Action {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
