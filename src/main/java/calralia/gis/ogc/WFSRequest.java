/*
 * Posts an XML request body to a Web Feature Service endpoint over HTTP and turns the response
 * stream into GeographyFeature objects by parsing it as GeoJSON through WFSUtils.
 */
package calralia.gis.ogc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;


import calralia.gis.GeographyFeature;

/**
 * OGC Web Feature Service request.
 */
public class WFSRequest {

	/**
	 * Decodes the response as UTF-8 by delegating to the three-argument overload.
	 */
	public static GeographyFeature[] requireFeatures(String serverPath, String requireContents) {
		return requireFeatures(serverPath, requireContents, "UTF-8");
	}

	/**
	 * @param serverPath
	 *            URL of the WFS endpoint
	 */
	public static GeographyFeature[] requireFeatures(String serverPath, String requireContents, String resultCharset) {
		// Stays null if the URL is malformed or any I/O step fails, so callers must handle a null
		// result.
		GeographyFeature[] resultFeatures = null;
		try {
			URL url = new URL(serverPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Output has to be enabled before connecting so that a request body can be written.
			conn.setDoOutput(true);
			String name = "<username>";
			String pass = "<password>";
			// Basic authorization value is built but not sent with the request
			new StringBuffer("Basic ").append(java.util.Base64.getEncoder().encodeToString(new StringBuffer(String.valueOf(name)).append(":").append(pass).toString().getBytes())).toString();
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.connect();

			// An empty request string sends no body.
			if (requireContents.length() > 0) {
				OutputStream os = conn.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(requireContents);
				osw.flush();
				osw.close();
			}

			// HttpURLConnection throws IOException here for HTTP error statuses.
			InputStream is = conn.getInputStream();
			// resultCharset only decodes the response, while the request body above uses the
			// platform default charset.
			resultFeatures = WFSUtils.getFeaturesByGeoJSON(is, resultCharset);
		} catch (MalformedURLException e) {
			System.err.println("Invalid URL\n" + e.getMessage());
		} catch (IOException e) {
			System.err.println("Invalid URL\n" + e.getMessage());
		}
		return resultFeatures;
	}

}
