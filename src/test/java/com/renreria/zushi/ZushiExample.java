/*
 * Runs the SDK end to end from main. Each asynchronous SDK call reports through a
 * CloudResponseHandler that appends either its result or a CloudError to a list, and
 * Examples.await is handed a condition on that list. The code after each wait still allows for an
 * empty list. signIn must yield a user before anything else runs. createAndSync then returns the
 * document whose sync status main prints, and each of the two rounds signs out, signs in again and
 * prints what readBack finds. args must hold, in order, email, password, document name and text.
 */
package com.renreria.zushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.webkit.WebView;

import com.renreria.mate.cloud.Zushi;
import com.renreria.mate.host.Examples;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.InkSpaceDocument;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.classes.InkSpacePage;
import com.renreria.zushi.classes.PageDocument;
import com.renreria.zushi.classes.TextElement;
import com.renreria.zushi.helpers.CloudResponseHandler;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the zushi cloud SDK (CloudInkSpace) against the stand-in zushi server: signs in on
 * the SDK's web page, creates a page document with a page, an ink and a text element, syncs it
 * up, signs out (which empties the local store), signs in again and reads the document back from
 * the download sync, twice. In an action file:
 * {@code example com.renreria.zushi.ZushiExample EMAIL PASSWORD NAME TEXT}.
 */
public final class ZushiExample {

    public static void main(String[] args) throws Exception {
        CloudInkSpace cloud = CloudInkSpace.initCloudService(Zushi.APP_KEY, RuntimeEnvironment.getApplication());
        // The activity is built and set up so that login has a fragment manager to put its sign-in
        // fragment in; signIn later looks that fragment up in this same activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object signedIn = signIn(cloud, activity, args[0], args[1]);
        System.out.println("[example] zushi sign-in: " + describe(signedIn));
        // Anything other than a user ends the example after printing it: a CloudError, the
        // "refused on the page" string, or null.
        if (!(signedIn instanceof com.renreria.zushi.classes.RenreriaUser)) {
            return;
        }
        InkSpaceFileManager files = cloud.getFileManagerInstance();
        // The value is given and printed in MB by this code: 2048 is shown as "2048 MB".
        files.setCacheLimit(2048);
        System.out.println("[example] cache limit: " + files.getCacheLimit() + " MB");
        PageDocument document = createAndSync(files, args[2], args[3]);
        System.out.println("[example] synced document " + document.getId() + ": " + document.getSyncStatus()
                + ", sync in progress: " + files.getSyncStatus());
        // Each round signs out, waits for the logout reply, signs in again and prints what the
        // download sync has brought back.
        for (int round = 0; round < 2; round++) {
            List<Object> loggedOut = new ArrayList<>();
            cloud.logout(handler(loggedOut), activity);
            Examples.await(() -> !loggedOut.isEmpty(), 10000);
            System.out.println("[example] signed out: " + loggedOut + ", signed in: " + cloud.isLoggedIn());
            System.out.println("[example] zushi sign-in again: " + describe(signIn(cloud, activity, args[0], args[1])));
            for (String line : readBack(files)) {
                System.out.println("[example] read back: " + line);
            }
        }
    }

    /** Creates a page document with a page, an ink and a text element, and syncs it up. */
    public static PageDocument createAndSync(InkSpaceFileManager files, String name, String text) throws Exception {
        PageDocument document = files.createPageDocument();
        document.setName(name);
        InkSpacePage page = document.createPage();
        page.addMetaData("pen", "ballpoint");
        List<Object> saved = new ArrayList<>();
        // Both setData calls share one list, so the wait below ends once both have answered,
        // whether with success or with a CloudError.
        page.createInkElement().setData(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, handler(saved));
        page.createTextElement().setData(text.getBytes(StandardCharsets.UTF_8), handler(saved));
        Examples.await(() -> saved.size() == 2, 10000);
        System.out.println("[example] created document " + document.getId() + ", elements saved: " + saved
                + ", sync in progress: " + files.getSyncStatus());
        // The upload sync starts only after both elements have reported back.
        files.sync();
        Examples.await(() -> {
            try {
                // A CloudError from getSyncStatus counts as not yet synced, so the wait goes on
                // instead of failing.
                return document.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED;
            } catch (CloudError e) {
                return false;
            }
        }, 20000);
        // The document is returned even if the wait ran out; main then prints whatever status it
        // has.
        return document;
    }

    /** The documents of the local store once the download sync has brought them, a line each part. */
    public static List<String> readBack(InkSpaceFileManager files) throws Exception {
        Examples.await(() -> {
            try {
                // A CloudError counts as no documents yet, so the wait keeps polling.
                return files.getDocumentCount() > 0;
            } catch (CloudError e) {
                return false;
            }
        }, 20000);
        List<String> lines = new ArrayList<>();
        for (InkSpaceDocument read : files.getDocuments(InkSpaceFileManager.SortOrder.ASCENDING)) {
            lines.add("document \"" + read.getName() + "\" version " + read.getVersion());
            // The cast assumes every stored document is a PageDocument; any other kind throws
            // ClassCastException.
            for (InkSpacePage readPage : ((PageDocument) read).getPageList()) {
                lines.add("page " + readPage.getIndex() + " " + readPage.getMetaDataList());
                for (InkSpaceElement element : readPage.getElements()) {
                    List<Object> data = new ArrayList<>();
                    // Each element's data is fetched on its own, into its own list, and awaited
                    // before the next element.
                    element.getData(handler(data));
                    Examples.await(() -> !data.isEmpty(), 10000);
                    Object value = data.isEmpty() ? null : data.get(0);
                    // A value that is not a byte array, a CloudError or null, prints as it is.
                    // Text bytes are decoded as UTF-8, so a text "milk" prints milk. Any other
                    // element prints its size: the eight-byte ink prints "8 bytes".
                    lines.add(element.getClass().getSimpleName() + ": " + (!(value instanceof byte[]) ? value
                            : element instanceof TextElement ? new String((byte[]) value, StandardCharsets.UTF_8)
                            : ((byte[]) value).length + " bytes"));
                }
            }
        }
        return lines;
    }

    /**
     * Signs in as the user would: the SDK shows its web page, the browser loads it (and runs its
     * script), the user sends the form, and the page goes on to the address with the temporary
     * token. Gives the signed-in user, or the SDK's error.
     */
    public static Object signIn(CloudInkSpace cloud, Activity activity, String email, String password) throws Exception {
        List<Object> result = new ArrayList<>();
        cloud.login(new CloudResponseHandler<com.renreria.zushi.classes.RenreriaUser>() {
            @Override
            public void onSuccess(com.renreria.zushi.classes.RenreriaUser user) {
                result.add(user);
            }

            @Override
            public void onFailure(CloudError error) {
                result.add(error);
            }
        }, activity);
        // The condition is never true, so this is a fixed pause that gives login time to add its
        // fragment and load the page.
        Examples.await(() -> false, 200);
        Fragment page = activity.getFragmentManager().findFragmentByTag("web-fragment-login");
        WebView web = page.getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // Redirects are not followed, so the POST response keeps its Location header for the step
        // below.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response shown = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            // The page is fetched first, then onPageFinished is called as the WebView would call
            // it after loading.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
        Object script = shadowOf(web).getJavascriptInterface("ClientApp");
        // notify(boolean) is looked up on the object registered as "ClientApp". setAccessible lets
        // the call go through even when that object's class is not public.
        Method notify = script.getClass().getMethod("notify", boolean.class);
        notify.setAccessible(true);
        notify.invoke(script, true);
        try (Response sent = browser.newCall(new Request.Builder().url(url)
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build()).execute()) {
            // A missing Location header means the server answered the form with a page instead of
            // a redirect. Its text, with tags stripped, is printed, and a string is returned
            // instead of a user.
            if (sent.header("Location") == null) {
                System.out.println("[example] browser: " + sent.body().string().replaceAll("<[^>]*>", ""));
                return "refused on the page";
            }
            // The redirect target is handed to the SDK's WebViewClient as if the WebView were
            // navigating there, so the client sees the address that carries the temporary token.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.header("Location"));
        }
        Examples.await(() -> !result.isEmpty(), 10000);
        // Gives null when neither handler method was called before the wait ended.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Both outcomes go into the same list, so its size counts replies of either kind; callers wait
     * on size or emptiness and then tell the kinds apart with instanceof.
     */
    private static <T> CloudResponseHandler<T> handler(List<Object> results) {
        return new CloudResponseHandler<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onFailure(CloudError error) {
                results.add(error);
            }
        };
    }

    private static String describe(Object result) {
        if (result instanceof com.renreria.zushi.classes.RenreriaUser) {
            com.renreria.zushi.classes.RenreriaUser user = (com.renreria.zushi.classes.RenreriaUser) result;
            return "user " + user.getUserId() + " <" + user.getEmail() + ">";
        }
        // A CloudError prints as its code and message; the refusal string gives "failed: refused
        // on the page"; null gives "failed: null".
        return "failed: " + (result instanceof CloudError ? ((CloudError) result).getErrorCode() + " " + ((CloudError) result).getMessage() : result);
    }
}
