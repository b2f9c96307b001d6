/*
 * Turns an app-download API response into an App on disk and builds the query that requests it.
 * proccessLegacyApp reads the id, name and domain from the response headers. When the body is
 * non-empty, it writes the body as app.zip into a fresh unpack directory, unzips it there and
 * stores the App-Hash header beside it. The returned App then points at that unpack directory, and
 * moveIntoPlace must run afterwards to swap the unpack directory in as the final app directory.
 */
package meridian.api;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.B64;
import meridian.util.Fs;
import meridian.util.Net;
import meridian.util.Zip;

public class AppDownloader {
	
	/** Directory the downloaded app is unpacked into before it is moved into place */
	static File getUnpackPath(String appId, Context con) {
		return new File(App.getAppPath(appId, con)+"-UNPACK");
	}
	
	/**
	 * Returns null when the response carries an error, or when the body is empty and info.id
	 * equals currentAppId. With a new package the App is rooted at the unpack directory; with an
	 * empty body and a changed id it is rooted at the existing app path. The headers overwrite
	 * info before any disk work.
	 */
	public static App proccessLegacyApp(Context con, AppInfo info, String currentAppId, APIHelper.APIResponse result) throws IOException {
		App app = null;
		// process result
		if (result.didSucceed()) {
			// apply the new app information
			byte[] data = result.toByteArray();
			populateAppInfoFromHeaders(info, result.getHeaders());
			// The id is used to build app paths, so an id containing a separator, or "." or "..",
			// is rejected before anything is written.
			if (!isSingleNameComponent(info.id)) {
				throw new IOException("Invalid app id: " + info.id);
			}
			App.setAppIdForDomain(info.id, info.domain, con);
			// non-empty data means a new app package was sent
			File appPath;
			if (data != null && data.length > 0) {
				System.out.println("Unpacking new app data.");
				File appUnpack = getUnpackPath(info.id, con);
				// Clearing first keeps files from an earlier unpack out of the new package.
				Fs.delete(appUnpack);
				appUnpack.mkdirs();
				// write the downloaded archive
				File appZipFile = new File(appUnpack, "app.zip");
				Fs.write(appZipFile, data);
				// unzip the new app into the unpack directory
				Zip.unzip(appZipFile, appUnpack);
				setLegacyHash(con, info, safeGetHeaderString("App-Hash", result.getHeaders()));
				appPath = appUnpack;
			} else {
				System.out.println("Our app is current, according to hash code.");
				if (!currentAppId.equals(info.id)) {
					appPath = App.getAppPath(info.id, con);
				} else{
					//no data;
					return null;
				}
			}
			app = new App(info, appPath, con);
		
		}
		return app;
	}
	
	public static void populateAppInfoFromHeaders(AppInfo info, Map<String, List<String>> headers) {
		info.id = safeGetHeaderString("App-Id", headers);
		// The name arrives Base64-encoded and is decoded with the platform default charset.
		info.name = new String(B64.decode(safeGetHeaderString("App-Name-Encoded", headers), 0));
		info.domain = safeGetHeaderString("App-Domain", headers);
	}
	
	public static void writeStubToDisk(Context con, AppInfo info, String stub) {
		File appPath = App.getAppPath(info.id, con);
		appPath.mkdirs();
		File appStubFile = new File(appPath, "app.json");
		Fs.write(appStubFile, stub);
	}

	public static void moveIntoPlace(App app) {
		File appUnpack = getUnpackPath(app.info.id, app.getContext());
		File appFinal = app.getAppPath();
		// With no unpack directory, as after an empty-body response, the installed app is left
		// untouched.
		if (appUnpack.exists()) {
			Fs.delete(appFinal);
			appUnpack.renameTo(appFinal);
		}
	}
	
	public static String getQuery(Context con, AppInfo info){
		String existingHash =  getLegacyAppHash(con,info);
		// For example, id "x", domain "d" and stored hash "h" give
		// "app?id=x&domain=d&my_hash=h&mac=…"; with no hash the my_hash part is dropped.
		return String.format("app?id=%s&domain=%s%s&mac=%s", info.id, info.domain, existingHash==null?"":("&my_hash="+existingHash),Net.getMACAddress(con));
	}

	private static String getLegacyAppHash(Context con, AppInfo info) {
		String existingHash = Fs.read(App.getHashPath(info.id, con));
		return existingHash;
	}
	private static void setLegacyHash(Context con, AppInfo info, String hash) {
		File appUnpack = getUnpackPath(info.id, con);
		// The hash is written inside the unpack directory, so it travels with the package when
		// moveIntoPlace renames that directory.
		File hashFile = new File(appUnpack, "apphash.txt");
		Fs.write(hashFile, hash);
	}

	private static boolean isSingleNameComponent(String name) {
		if (name == null) {
			// A null id counts as valid here.
			return true;
		}
		// For example, "a/b" yields the name "b" and is rejected, while "abc" passes.
		return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
	}

	private static String safeGetHeaderString(String key, Map<String, List<String>> headers) {
		// Header names are case-insensitive: a server may send "App-id" for "App-Id".
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Entries with empty value lists are skipped, and a null key never matches.
			if (key.equalsIgnoreCase(header.getKey()) && header.getValue().size() > 0) {
				return header.getValue().get(0);
			}
		}
		return null;
	}
}
