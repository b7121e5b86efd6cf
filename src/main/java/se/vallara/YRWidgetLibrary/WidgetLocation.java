/*
 * Turns a latitude and longitude into forecast graph URLs on yr.no. Both lookups build the same
 * latlon2p query with the coordinates rounded to two decimals, fetch it as one string with getXML,
 * parse it with XMLfromString, and read its translation and location elements. dumpLocation fills
 * parallel menu and URL lists with each distinct place name and reports failures through an error
 * list, while getUrlForLocation returns only the URL for the first place. The newLook flag chooses
 * between a path-based avansert_meteogram URL and one built from the location's geobaseid.
 */
package se.vallara.YRWidgetLibrary;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WidgetLocation {
    private static final String LOG_TAG = "YR Widget";
    /**
     * Suffix added to menu names when the old-look graph is chosen, so the two looks give
     * different menu entries.
     */
    private static final String OLD_TAG =" !";
    private static boolean debug = false;

    //  for Debuging
    private static void stackTrace(int number)
    {
        // Frame 0 is stackTrace itself, so stackTrace(4) logs frames 1 to 3: getXML, its caller
        // and that caller's caller.
        Throwable throwable = new Throwable();
        int i=1;
        while(i < number)
        {
            Log.d(LOG_TAG, "WidgetLocation:"+throwable.getStackTrace()[i].toString());
            i++;
        }
    }

    //  Read url to String
    private static String getXML (String xmlLocation) throws MalformedURLException, IOException {
        // UTF-8 is only named in the request headers; the reader below has no charset, so the
        // response is decoded with the platform default.
        String charset = StandardCharsets.UTF_8.name();
        String xmlString;
        if(debug) Log.d(LOG_TAG,"WidgetLocation: Url="+xmlLocation);
        if(debug)stackTrace(4);
        URLConnection uc;
        try {
            URL url = new URL(xmlLocation);
            uc = url.openConnection();
            uc.setRequestProperty("Accept-Charset", charset);
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
            BufferedReader in = new BufferedReader(new InputStreamReader( uc.getInputStream() ) );
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine drops the line breaks, so the lines are joined with no separator.
            while ((inputLine = in.readLine()) != null)
               response.append(inputLine);
            in.close();
            xmlString = response.toString();



        } catch (IOException e) {
            // Any I/O failure, including a malformed URL (a subclass of IOException), gives null
            // instead of an exception.
            return null;
        }
        return xmlString;
    }

    //  Convert String to XML Document
    private static Document XMLfromString(String xml){

        Document doc;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Every parse failure returns null, so callers need only a null check.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
           if(debug) Log.e(LOG_TAG,"XML: Wrong file structure: "+e.getMessage());
            return null;
        } catch (IOException e) {
            if(debug)Log.e(LOG_TAG,"I/O exception: "+e.getMessage());
            return null;
        }
        return doc;
    }

    //  Get a list of names and Urls fom a location
    static boolean dumpLocation(Location location, boolean debug, List<String> menuList,
                                List<String> urlList, List<String> errorList, String lang, Boolean newLook) throws IOException {
        // The debug parameter shadows the class field; a null location is an error only when it is
        // false, and in debug mode the call returns success with the lists untouched.
        if (location == null)
        {
            if(!debug) {
                errorList.add("No Location");
                return false;
            }
            else return true;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // lang is appended right after the longitude value, so it must start with its own
        // separator. Example: lat 59.9139 and lon 10.7522 become lat=59.91&lon=10.75, and
        // Locale.US keeps the dot as the decimal separator.
        String xml = WidgetLocation.getXML("https://www.yr.no/_/websvc/latlon2p.aspx?lat=" +
                String.format(Locale.US,"%.2f",lat) + "&lon=" +
                String.format(Locale.US,"%.2f",lon) + lang);

        if(xml == null)
        {
            errorList.add("Cannot load location from www.yr.no");
            return false;
        }
        if(xml.isEmpty())
        {
            errorList.add("Cannot load location from www.yr.no");
            return false;
        }
        Document doc = WidgetLocation.XMLfromString(xml);
        if(doc == null)
        {
            errorList.add("Cannot load location from yr.no");
            return false;
        }
        NodeList nl = doc.getElementsByTagName("translation");
        if(nl.getLength() > 0 ) {
            for (int i = 0; i < nl.getLength(); i++) {
                try {
                    Element e = (Element) nl.item(i);
                    String menuStr = e.getAttribute("name");
                    if (lang.contains("nob"))
                        menuStr += " (No)";
                    if (!newLook)
                        menuStr += OLD_TAG;
                    // A name is skipped if the menu already holds it, either plain or with a
                    // trailing " *", so each place appears once.
                    String starredMenuStr = menuStr + " *";
                    if ((!menuList.contains(starredMenuStr)) && (!menuList.contains(menuStr))) {
                        // menuList and urlList grow together, so index k in one matches index k in
                        // the other; the removal below keeps that pairing when no URL can be
                        // built.
                        menuList.add(menuStr);
                        if (WidgetLocation.debug)
                            Log.d(LOG_TAG, "WidgetLocation: dumplocation: path=" + e.getAttribute("path"));
                        if (newLook == false)
                            urlList.add("https://www.yr.no" + e.getAttribute("path") + "avansert_meteogram.svg");
                        else {
                            String lang_Path = "/en/content/";
                            if (lang.contains("nob"))
                                lang_Path = "/nb/innhold/";

                            // The location element is taken at the same index as the translation,
                            // so the two element lists are expected to line up one to one.
                            Element ele = (Element) doc.getElementsByTagName("location").item(i);
                            // No location element for this translation: its name is dropped again.
                            if (ele == null) {
                                menuList.remove(menuList.size() - 1);
                                continue;
                            }
                            if (e.getAttribute("path").matches(".*Norge.*") || e.getAttribute("path").matches(".*Noreg.*") || e.getAttribute("path").matches(".*Norway.*"))
                                urlList.add("https://www.yr.no" + lang_Path + "1-" + ele.getAttribute("geobaseid") + "/meteogram.svg");
                            else
                                urlList.add("https://www.yr.no" + lang_Path + "2-" + ele.getAttribute("geobaseid") + "/meteogram.svg");
                        }
                    }
                }
                catch (IndexOutOfBoundsException ignore)
                {
                    if (WidgetLocation.debug)
                        Log.e(LOG_TAG, "WidgetLocaton: dumpLocation index out of bounds pos=");
                }

            }
        }
        else
        {
            // A response that parses but has no translation elements still counts as a failure.
            errorList.add("Location No results");
            return false;
        }
        return true;
    }

    // Find Url for predefined location
    public static String getUrlForLocation(Location location, String lang, Boolean newLook) throws IOException {

        // The location must not be null; unlike dumpLocation there is no check for it here.
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        String xml = WidgetLocation.getXML("https://www.yr.no/_/websvc/latlon2p.aspx?lat=" +
                String.format(Locale.US,"%.2f",lat) + "&lon=" +
                String.format(Locale.US,"%.2f",lon) + lang);

        if(xml == null)
            return  null;
        if(xml.isEmpty())
            return null;
        Document doc = WidgetLocation.XMLfromString(xml);
        if(doc == null)
            return null;

        NodeList nl = doc.getElementsByTagName("translation");
        if(nl.getLength() > 0 ) {
            // Only the first translation is used, and it is paired with location item 0.
            Element e = (Element) nl.item(0);
            if(debug)Log.d(LOG_TAG,"WidgetLocation: getUlrForLocation: path="+e.getAttribute("path"));
            if (newLook == false)
                return "https://www.yr.no"+e.getAttribute("path")+"avansert_meteogram.svg";
            else
            {
                String lang_Path="/en/content/";
                if(lang.contains("nob"))
                    lang_Path="/nb/innhold/";

                Element ele= (Element) doc.getElementsByTagName("location").item(0);
                if(ele == null)
                    return null;
                if(e.getAttribute("path").matches(".*Norge.*") || e.getAttribute("path").matches(".*Noreg.*") ||e.getAttribute("path").matches(".*Norway.*"))
                        return "https://www.yr.no"+lang_Path+"1-"+ele.getAttribute("geobaseid")+"/meteogram.svg";
                else
                    return "https://www.yr.no"+lang_Path+"2-"+ele.getAttribute("geobaseid")+"/meteogram.svg";
            }
        }
        // No translation elements gives null, the same as a fetch or parse failure.
        return null;
    }
}
