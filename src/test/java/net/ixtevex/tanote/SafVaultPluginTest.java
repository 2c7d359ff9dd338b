package net.ixtevex.tanote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each of SafVaultPlugin's jobs, called through MainActivity's bridge as the web app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SafVaultPluginTest {

    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File vault;
    private Uri tree;
    private MainActivity activity;

    @Before
    public void launch() {
        vault = new File(storage.getRoot(), "Vault");
        vault.mkdir();
        tree = Start.tree(vault);
        activity = Start.launch(vault);
    }

    /** The bridge's answer to one call; options are JSON with ' for ". */
    private JSObject answer(String method, String options) throws Exception {
        String answer = Start.call(activity,
            "{'pluginId':'SafVault','methodName':'" + method + "','options':" + options.replace('\'', '"') + "}");
        return answer == null ? null : new JSObject(answer);
    }

    private JSObject data(String method, String options) throws Exception {
        JSObject answer = answer(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSObject("data") : new JSObject();
    }

    private String error(String method, String options) throws Exception {
        JSObject answer = answer(method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    private JSObject pick(int resultCode, Intent data) throws Exception {
        assertNull(answer("pickVaultTree", "{}"));
        return new JSObject(Start.pick(activity, resultCode, data));
    }

    private JSObject pickVault() throws Exception {
        return pick(Activity.RESULT_OK, Start.picked(vault)).getJSObject("data");
    }

    private boolean granted() {
        for (UriPermission grant : activity.getContentResolver().getPersistedUriPermissions()) {
            if (grant.getUri().equals(tree) && grant.isReadPermission() && grant.isWritePermission()) return true;
        }
        return false;
    }

    private String savedTree() {
        return activity.getSharedPreferences("saf_vault", Context.MODE_PRIVATE).getString("treeUri", null);
    }

    private File write(String path, String content) throws Exception {
        File file = new File(vault, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(vault, path).toPath()), StandardCharsets.UTF_8);
    }

    private List<String> paths(JSONArray entries) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) paths.add(entries.getJSONObject(i).getString("path"));
        return paths;
    }

    // ---------- vault lifecycle ----------

    @Test
    public void pickVaultTreeLaunchesThePickerAndKeepsThePickedFolder() throws Exception {
        assertNull(answer("pickVaultTree", "{}"));
        Intent picker = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        int flags = RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        assertEquals(flags, picker.getFlags() & flags);

        JSObject picked = new JSObject(Start.pick(activity, Activity.RESULT_OK, Start.picked(vault))).getJSObject("data");
        assertEquals(tree.toString(), picked.getString("root"));
        assertEquals("Vault", picked.getString("name"));
        assertTrue(granted());
        assertEquals(tree.toString(), savedTree());
    }

    @Test
    public void pickVaultTreeRejectsACancelOrAnEmptyResult() throws Exception {
        assertEquals("cancelled", pick(Activity.RESULT_CANCELED, null).getJSObject("error").getString("message"));
        assertEquals("no folder selected", pick(Activity.RESULT_OK, new Intent()).getJSObject("error").getString("message"));
        assertNull(savedTree());
    }

    @Test
    public void openVaultTreeNeedsAPersistedReadAndWriteGrant() throws Exception {
        String open = "{'uri':'" + tree + "'}";
        assertEquals("no permission for " + tree, error("openVaultTree", open));
        activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("no permission for " + tree, error("openVaultTree", open));

        activity.getContentResolver().takePersistableUriPermission(tree, RW);
        JSObject opened = data("openVaultTree", open);
        assertEquals(tree.toString(), opened.getString("root"));
        assertEquals("Vault", opened.getString("name"));
        assertEquals(tree.toString(), savedTree());
    }

    @Test
    public void hasVaultFollowsTheSavedTreeAndItsGrant() throws Exception {
        assertFalse(data("hasVault", "{}").getBoolean("has"));
        pickVault();
        activity = Start.launch(vault);

        JSObject has = data("hasVault", "{}");
        assertTrue(has.getBoolean("has"));
        assertEquals(tree.toString(), has.getString("root"));
        assertEquals("Vault", has.getString("name"));

        data("releaseTree", "{'uri':'" + tree + "'}");
        assertFalse(granted());
        assertFalse(data("hasVault", "{}").getBoolean("has"));
        assertEquals(tree.toString(), savedTree());
    }

    @Test
    public void forgetVaultReleasesTheGrantAndTheSavedTree() throws Exception {
        pickVault();
        data("forgetVault", "{}");
        assertFalse(granted());
        assertNull(savedTree());
        assertEquals("no vault open", error("listTree", "{}"));
    }

    @Test
    public void getSystemAccentAnswersAColour() throws Exception {
        assertTrue(data("getSystemAccent", "{}").getString("accent").matches("#[0-9A-F]{6}"));
    }

    // ---------- files ----------

    @Test
    public void listTreeListsFoldersBeforeTheirContentsAndSkipsHiddenAndNodeModules() throws Exception {
        assertEquals("no vault open", error("listTree", "{}"));
        File note = write("notes/a.md", "hello");
        write("b.md", "");
        write(".obsidian/app.json", "{}");
        write("node_modules/m/index.js", "");
        write("notes/.draft.md", "");
        pickVault();

        JSONArray entries = data("listTree", "{}").getJSONArray("entries");
        assertEquals(List.of("b.md", "notes", "notes/a.md"), paths(entries));
        JSObject a = JSObject.fromJSONObject(entries.getJSONObject(2));
        assertEquals("a.md", a.getString("name"));
        assertFalse(a.getBoolean("dir"));
        assertTrue(entries.getJSONObject(1).getBoolean("dir"));
        assertEquals(5, a.getInt("size"));
        assertEquals(note.lastModified(), a.getLong("mtime"));

        assertEquals("[\".draft.md\",\"a.md\"]", data("listDir", "{'path':'notes'}").getJSONArray("names").toString());
        assertEquals(0, data("listDir", "{'path':'none'}").getJSONArray("names").length());
    }

    @Test
    public void statAndExistsTellAnExistingPathFromAMissingOne() throws Exception {
        File note = write("a.md", "hello");
        pickVault();

        JSObject stat = data("stat", "{'path':'a.md'}");
        assertEquals(5, stat.getInt("size"));
        assertEquals(note.lastModified(), stat.getLong("mtime"));
        JSObject missing = data("stat", "{'path':'b.md'}");
        assertTrue(missing.isNull("size"));
        assertTrue(missing.isNull("mtime"));
        assertTrue(data("exists", "{'path':'a.md'}").getBoolean("exists"));
        assertFalse(data("exists", "{'path':'b.md'}").getBoolean("exists"));
    }

    @Test
    public void readFileReadFilesAndReadBinary() throws Exception {
        write("a.md", "hé");
        write("d/b.md", "bee");
        write("p.png", "PNG");
        pickVault();

        assertEquals("hé", data("readFile", "{'path':'a.md'}").getString("content"));
        assertTrue(error("readFile", "{'path':'none.md'}").startsWith("read failed: "));
        JSONArray files = data("readFiles", "{'paths':['a.md','none.md','d/b.md']}").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("d/b.md", files.getJSONObject(1).getString("path"));
        assertEquals("bee", files.getJSONObject(1).getString("content"));
        JSObject binary = data("readBinary", "{'path':'p.png'}");
        assertEquals("UE5H", binary.getString("base64"));
        assertEquals("image/png", binary.getString("mime"));
    }

    @Test
    public void writeFileWriteBinaryAndMkdirCreateWhatIsMissing() throws Exception {
        pickVault();

        data("writeFile", "{'path':'x/y/n.md','content':'a longer text'}");
        data("writeFile", "{'path':'x/y/n.md','content':'short'}");
        assertEquals("short", read("x/y/n.md"));
        data("writeFile", "{'path':'empty.md'}");
        assertEquals("", read("empty.md"));
        String base64 = Base64.encodeToString(new byte[] {0, 1, 2, (byte) 255}, Base64.NO_WRAP);
        data("writeBinary", "{'path':'x/b.bin','base64':'" + base64 + "'}");
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, Files.readAllBytes(new File(vault, "x/b.bin").toPath()));

        data("mkdir", "{'path':'x/y/z'}");
        data("mkdir", "{'path':'x/y/z'}");
        assertTrue(new File(vault, "x/y/z").isDirectory());
        assertEquals(List.of("empty.md", "x", "x/b.bin", "x/y", "x/y/n.md", "x/y/z"),
            paths(data("listTree", "{}").getJSONArray("entries")));
    }

    @Test
    public void renameRenamesInAFolderAndMovesAcrossFolders() throws Exception {
        write("a.md", "hello");
        pickVault();

        data("rename", "{'from':'a.md','to':'b.md'}");
        assertFalse(data("exists", "{'path':'a.md'}").getBoolean("exists"));
        assertEquals("hello", data("readFile", "{'path':'b.md'}").getString("content"));

        data("rename", "{'from':'b.md','to':'new/dir/c.md'}");
        assertFalse(data("exists", "{'path':'b.md'}").getBoolean("exists"));
        assertEquals("hello", data("readFile", "{'path':'new/dir/c.md'}").getString("content"));
        assertEquals(List.of("new", "new/dir", "new/dir/c.md"), paths(data("listTree", "{}").getJSONArray("entries")));
    }

    @Test
    public void deleteRemovesAFileOrAFolderWithItsContents() throws Exception {
        write("a.md", "");
        write("d/e/f.md", "");
        pickVault();

        data("delete", "{'path':'a.md'}");
        data("delete", "{'path':'d'}");
        data("delete", "{'path':'none.md'}");
        assertEquals(0, vault.list().length);
    }

    @Test
    public void eachMissingRequiredOptionIsRejected() throws Exception {
        pickVault();
        String[][] cases = {
            {"openVaultTree", "{}", "uri required"}, {"releaseTree", "{}", "uri required"},
            {"listDir", "{}", "path required"}, {"stat", "{}", "path required"},
            {"readFile", "{}", "path required"}, {"readFiles", "{}", "paths required"},
            {"readBinary", "{}", "path required"}, {"writeFile", "{}", "path required"},
            {"writeBinary", "{}", "path required"}, {"writeBinary", "{'path':'a.bin'}", "base64 required"},
            {"mkdir", "{}", "path required"}, {"exists", "{}", "path required"},
            {"rename", "{'to':'b.md'}", "from required"}, {"rename", "{'from':'a.md'}", "to required"},
            {"delete", "{}", "path required"},
        };
        for (String[] c : cases) assertEquals(c[0], c[2], error(c[0], c[1]));
    }
}
