/*
 * Decides whether a licence is revoked by comparing its session count, holder name and date text
 * against a fixed list of entries, one try/catch block per entry. Each block reads the three
 * values from the licence again and compares them as exact strings. On a full match it sets the
 * shared local result to true and sends an HTTP GET whose query carries the name, the date and the
 * current time. Blocks run top to bottom with no early exit, so every entry is checked on every
 * call, and a licence that matches several entries triggers one request per match. Any exception
 * in a block, from a null licence to a failed connection, is swallowed and ends only that block,
 * and the method returns the accumulated result.
 */
package com.syrorio.shelp.licence;

import java.io.InputStream;
import java.net.URL;

/**
 * Keeps no fields, so every value lives in locals of isRevoked and each call starts again from
 * result false, whatever earlier calls found.
 */
public class LicenseRevoker implements Revoker {
	@Override
	public boolean isRevoked(License lic) {
		// After this line result is only ever assigned true and never reset. Once any block
		// matches, a later block that fails or does not match cannot turn the verdict back to
		// false.
		boolean result = false;

		// each block checks one revoked licence; a match is reported to the licence server
		try {
			// The getters are called inside the try. A null lic throws NullPointerException here,
			// the empty catch swallows it, and this block is skipped. Every block repeats this, so
			// a null licence simply yields false.
			String name = lic.getName();
			// The date getter runs before the condition is tested, so an exception it throws ends
			// the block even when the session or name test would have failed anyway.
			String date = lic.getSupportStartFormattedYMD();
			// Appending an empty string turns the session count into its string form, so a count
			// of 2 becomes "2" and can be matched with equals against the literal below. A count
			// of 0 gives "0", which no block tests for.
			String sess = lic.getSessions() + "";

			// The && chain short-circuits from left to right: session text first, then name, then
			// date. A licence with 20 sessions gives "20", fails equals("2"), and its name and
			// date are never compared. If the name getter returned null and the session test
			// passed, name.equals would throw, and the catch would end the block with result
			// unchanged.
			if (sess.equals("2") == true && name.equals("Alan Pierce") == true && date.equals("2009/09/16") == true) {
				// Set before any network work, so the verdict stands even if the URL cannot be
				// built or the server cannot be reached. That exception goes to the empty catch,
				// and result stays true.
				result = true;
				// The query holds the holder name and date, written with underscores where the
				// compared literals have spaces and slashes. It also holds
				// System.currentTimeMillis(), read only once the match is known, so two reports of
				// one licence made in different milliseconds use different URLs.
				URL url = new URL("http://www.vendor.example/revoked_license_45?name=Alan_Pierce?date=2009_09_16?version=5-5?time=" + System.currentTimeMillis());
				// openStream opens the connection and sends an HTTP GET, blocking the calling
				// thread until the server answers or the attempt fails. No timeout is set on the
				// connection here, so a slow server delays the remaining blocks and the return.
				InputStream is = url.openStream();
				// The response is never read, and the stream is closed at once, so what the server
				// sends back has no effect on the returned value. If close throws an IOException,
				// the catch absorbs it after result is already true.
				is.close();
			}
		}
		catch (Exception e) {}
		// Each block declares its own name, date and sess locals inside its own try. Blocks
		// therefore share only result, and an exception in one block does not stop the next from
		// running.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A one-session licence passes the first test here. A holder whose name differs only
			// in letter case or spacing still fails, because String.equals compares every
			// character exactly and no case folding is applied.
			if (sess.equals("1") == true && name.equals("Toby Linwood") == true && date.equals("2013/10/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_22?name=Toby_Linwood?date=2013_10_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// Like every block, this one calls the three getters again instead of reusing the values
		// above. One isRevoked call therefore invokes each getter once per block.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A match here leaves result true just as a match in any other block does. The return
			// value does not say which block matched; only the request path differs between
			// blocks.
			if (sess.equals("2") == true && name.equals("Neil Ostrander") == true && date.equals("2011/03/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_1?name=Neil_Ostrander?date=2011_03_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// A getter that throws here ends only this block. The catch below has an empty body, so
		// nothing is logged and the failure is invisible to the caller.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Worked case: a licence with 3 sessions, this exact name and this exact date text
			// passes all three tests, sets result to true and sends one request to this block's
			// path.
			if (sess.equals("3") == true && name.equals("Victor Hale") == true && date.equals("2010/09/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_6?name=Victor_Hale?date=2010_09_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// catch (Exception e) covers the checked MalformedURLException and IOException from the
		// URL constructor and openStream, as well as runtime exceptions. Error subclasses are not
		// caught and would propagate out of isRevoked.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// With 10 sessions the text is "10" and passes. With 100 it is "100" and fails,
			// because equals compares whole strings, not prefixes.
			if (sess.equals("10") == true && name.equals("Gunther Ives") == true && date.equals("2010/12/21") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_0?name=Gunther_Ives?date=2010_12_21?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// Blocks are independent of one another. Their order changes only the order in which
		// matching requests are sent, not the value returned.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Worked case: 10000 sessions becomes "10000" and passes equals("10000"). A count of
			// 1000 becomes "1000" and fails, so that licence's name and date are not compared.
			if (sess.equals("10000") == true && name.equals("Ravi Ashdown") == true && date.equals("2009/05/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_8?name=Ravi_Ashdown?date=2009_05_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Blocks that test the same session text with different names or dates do not overlap,
			// since all three tests must pass before result changes.
			if (sess.equals("2") == true && name.equals("Lou Fenner") == true && date.equals("2012/05/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_28?name=Lou_Fenner?date=2012_05_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// Its condition is identical to an earlier block's. A licence that satisfies it passes
		// both blocks, sets result twice and sends two requests, one to each block's path.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10000") == true && name.equals("Ravi Ashdown") == true && date.equals("2009/05/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_30?name=Ravi_Ashdown?date=2009_05_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		// This block and the next test the same date text with different session counts and names.
		// A single licence object returns one session text, so it can match at most one of the
		// two.
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10000") == true && name.equals("Dale Quimby") == true && date.equals("2012/05/11") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_11?name=Dale_Quimby?date=2012_05_11?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The date literal equals the one in the block above. What separates the two is the
			// session text, "1" here against "10000" there, together with the name.
			if (sess.equals("1") == true && name.equals("Rufus Pell") == true && date.equals("2012/05/11") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_38?name=Rufus_Pell?date=2012_05_11?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal is all lowercase and has two consecutive spaces, so only a licence
			// whose name getter returns exactly that spelling matches. A single-spaced or
			// capitalised version fails.
			if (sess.equals("10") == true && name.equals("walter  finch") == true && date.equals("1970/01/00") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_29?name=walter__finch?date=1970_01_00?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("M?ra Kessel") == true && date.equals("1970/01/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_35?name=M_ra_Kessel?date=1970_01_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Several blocks test this same date text. Each still needs its own name and session
			// count, so a shared date alone does not set result.
			if (sess.equals("1") == true && name.equals("Harold Birch") == true && date.equals("1970/01/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_3?name=Harold_Birch?date=1970_01_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Milos Farrant") == true && date.equals("2014/01/17") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_48?name=Milos_Farrant?date=2014_01_17?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A licence whose count is not 1 fails here at the first comparison. For it this block
			// costs only the three getter calls made above.
			if (sess.equals("1") == true && name.equals("Piet Veldman") == true && date.equals("2011/12/06") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_52?name=Piet_Veldman?date=2011_12_06?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// If the date getter returned null, date.equals would be reached only after the
			// session and name tests passed. The NullPointerException would then end the block
			// with result unchanged.
			if (sess.equals("1") == true && name.equals("Ramon Alcaraz") == true && date.equals("2012/02/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_21?name=Ramon_Alcaraz?date=2012_02_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A licence with this name but a session count other than 10000 fails this block,
			// since the session text is compared before anything else.
			if (sess.equals("10000") == true && name.equals("Stanley Orrin") == true && date.equals("1970/01/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_15?name=Stanley_Orrin?date=1970_01_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal has two spaces between its words, and the URL literal shows them as
			// two underscores. The comparison still needs both spaces in the licence name.
			if (sess.equals("1") == true && name.equals("Paulo  Ferreira") == true && date.equals("0002/12/06") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_12?name=Paulo__Ferreira?date=0002_12_06?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Shares its date text with the block above, but the names differ, so a licence
			// satisfies at most one of the two.
			if (sess.equals("1") == true && name.equals("Martin Kohler") == true && date.equals("0002/12/06") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_50?name=Martin_Kohler?date=0002_12_06?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The date is compared as text, not parsed. A licence whose getter emitted the same
			// day with different separators or without zero padding would fail this test.
			if (sess.equals("10") == true && name.equals("Trevor Lund") == true && date.equals("2012/07/30") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_34?name=Trevor_Lund?date=2012_07_30?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Bryce Holden") == true && date.equals("2012/05/16") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_53?name=Bryce_Holden?date=2012_05_16?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The compared name contains a hyphen, while the URL literal writes it as an
			// underscore. Only the compared literal decides whether result changes.
			if (sess.equals("1") == true && name.equals("Ian Marsh-Leary") == true && date.equals("2010/04/16") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_57?name=Ian_Marsh_Leary?date=2010_04_16?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A negative session count gives text such as "-3", which equals none of the session
			// literals, so such a licence passes no block.
			if (sess.equals("3") == true && name.equals("Gavin Shore") == true && date.equals("2010/10/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_58?name=Gavin_Shore?date=2010_10_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The same name is tested again in a later block with the same session count and a
			// different date. A licence for this holder is caught by whichever of the two date
			// texts its getter returns.
			if (sess.equals("3") == true && name.equals("Ned Callaghan") == true && date.equals("2012/07/17") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_16?name=Ned_Callaghan?date=2012_07_17?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// "25" matches only a licence whose session count prints exactly as 25. A count of 250
			// or of 2 fails.
			if (sess.equals("25") == true && name.equals("Peter Lang") == true && date.equals("2013/02/19") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_32?name=Peter_Lang?date=2013_02_19?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Requests go out one after another as blocks match. A call that matches several
			// entries waits for each connection in turn before returning.
			if (sess.equals("1") == true && name.equals("Roy Pettibone") == true && date.equals("2015/07/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_46?name=Roy_Pettibone?date=2015_07_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Shares its date text with an earlier block whose name and session test also pass
			// only for a separate licence, so the two never fire together.
			if (sess.equals("1") == true && name.equals("Kurt Dalby") == true && date.equals("2010/05/26") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_42?name=Kurt_Dalby?date=2010_05_26?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// This name appears in a later block with the same session text and another date. Each
			// block is checked on its own, so a licence matching either date is reported.
			if (sess.equals("10000") == true && name.equals("Neville Ashcombe") == true && date.equals("2012/04/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_7?name=Neville_Ashcombe?date=2012_04_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Worked case: a licence with 2 sessions and this name but any other date text passes
			// the first two tests, fails the date test and leaves result as it was.
			if (sess.equals("2") == true && name.equals("Frank Deloach") == true && date.equals("2013/08/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_65?name=Frank_Deloach?date=2013_08_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The same name appears later with a different date text. Both blocks require one
			// session, so which one matches depends only on the date string.
			if (sess.equals("1") == true && name.equals("Edgar Winthrop") == true && date.equals("0001/08/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_9?name=Edgar_Winthrop?date=0001_08_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Shares its date text with the block above but needs 5 sessions. A licence with 1
			// session and this name would fail at the first test.
			if (sess.equals("5") == true && name.equals("Leon Marchetti") == true && date.equals("0001/08/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_31?name=Leon_Marchetti?date=0001_08_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal is lowercase, and nothing in this method normalises case, so a
			// licence stored with capitals fails equals.
			if (sess.equals("1") == true && name.equals("oscar penrose") == true && date.equals("2012/07/09") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_25?name=oscar_penrose?date=2012_07_09?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Its condition reappears in a later block. A licence that matches it makes this
			// method send two requests in one call, one to each path.
			if (sess.equals("7") == true && name.equals("Linda Horvath") == true && date.equals("2013/01/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_55?name=Linda_Horvath?date=2013_01_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("5") == true && name.equals("Nikos Karalis") == true && date.equals("2012/05/03") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_24?name=Nikos_Karalis?date=2012_05_03?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// This spelling, with two spaces and a lowercase second word, and the single-spaced
			// capitalised spelling in a later block are different strings. Each licence can match
			// at most one of them.
			if (sess.equals("1") == true && name.equals("Owen  reed") == true && date.equals("0201/05/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_19?name=Owen__reed?date=0201_05_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10000") == true && name.equals("Glen Abernethy") == true && date.equals("2010/12/03") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_80?name=Glen_Abernethy?date=2010_12_03?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A second block for this name and session count. Together with the earlier one, it
			// covers two distinct date strings.
			if (sess.equals("3") == true && name.equals("Ned Callaghan") == true && date.equals("0001/12/03") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_44?name=Ned_Callaghan?date=0001_12_03?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Conor Doyle") == true && date.equals("2011/08/18") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_76?name=Conor_Doyle?date=2011_08_18?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal includes a comma and a period. The URL literal replaces them with
			// underscores, but the licence name must contain them to match.
			if (sess.equals("1") == true && name.equals("Ambrose Kettle Holdings, Inc") == true && date.equals("2009/09/26") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_71?name=Ambrose_Kettle_Holdings__Inc?date=2009_09_26?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Compare with the earlier lowercase, double-spaced spelling. equals treats the two as
			// different, so each block catches only its own spelling.
			if (sess.equals("1") == true && name.equals("Owen Reed") == true && date.equals("2010/05/26") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_26?name=Owen_Reed?date=2010_05_26?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// This name is checked again in a later block with another date. One licence object
			// returns one date text, so at most one of the two can match it.
			if (sess.equals("1") == true && name.equals("Nathan Wolsey") == true && date.equals("2012/09/18") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_2?name=Nathan_Wolsey?date=2012_09_18?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The lowercase name literal is compared with case-sensitive equals. A licence name
			// with an initial capital fails this block.
			if (sess.equals("1") == true && name.equals("fergus cobb") == true && date.equals("2010/04/30") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_27?name=fergus_cobb?date=2010_04_30?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Simon Rooke") == true && date.equals("2015/03/26") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_17?name=Simon_Rooke?date=2015_03_26?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Same name as an earlier block but 2 sessions and a different date, so it catches a
			// separate licence for the same holder.
			if (sess.equals("2") == true && name.equals("Linda Horvath") == true && date.equals("1970/01/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_63?name=Linda_Horvath?date=1970_01_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Cyril Winthrop") == true && date.equals("2012/11/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_60?name=Cyril_Winthrop?date=2012_11_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The date text here also appears in another block with a different name and session
			// count. Matching still needs all three values together.
			if (sess.equals("1") == true && name.equals("Declan Doyle") == true && date.equals("1970/01/00") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_85?name=Declan_Doyle?date=1970_01_00?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A second test for this name with one session. Its date text differs from the earlier
			// block's, so the two never both match one licence.
			if (sess.equals("1") == true && name.equals("Edgar Winthrop") == true && date.equals("2777/09/18") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_61?name=Edgar_Winthrop?date=2777_09_18?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The date literal has six digits before the first slash. It matches only if the date
			// getter produces that many digits there, and a four-digit first field never equals
			// it.
			if (sess.equals("1") == true && name.equals("Boris Petrenko") == true && date.equals("121200/07/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_75?name=Boris_Petrenko?date=121200_07_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("3") == true && name.equals("Vince Marchese") == true && date.equals("2012/10/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_5?name=Vince_Marchese?date=2012_10_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal contains several spaced words, each separated by a single space. A
			// licence name with extra or missing spaces fails.
			if (sess.equals("1") == true && name.equals("Sample Systems Q Co") == true && date.equals("2008/12/19") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_64?name=Sample_Systems_Q_Co?date=2008_12_19?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal ends with a space and has two spaces in the middle. A trimmed or
			// single-spaced licence name fails this test.
			if (sess.equals("1") == true && name.equals("Lewis  Pembury ") == true && date.equals("2014/10/17") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_89?name=Lewis__Pembury_?date=2014_10_17?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Its condition equals an earlier block's, so a licence that reaches a match here has
			// already set result. This block adds a second request to its own path.
			if (sess.equals("7") == true && name.equals("Linda Horvath") == true && date.equals("2013/01/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_88?name=Linda_Horvath?date=2013_01_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Same date text as the two identical blocks above, but 5 sessions and another name,
			// so it matches a different licence.
			if (sess.equals("5") == true && name.equals("Tariq Mansour") == true && date.equals("2013/01/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_62?name=Tariq_Mansour?date=2013_01_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// With 10000 sessions the string is five characters long. A count written with a
			// thousands separator would not arise here, since the conversion is plain string
			// concatenation.
			if (sess.equals("10000") == true && name.equals("Herbert Crane") == true && date.equals("2008/04/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_73?name=Herbert_Crane?date=2008_04_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10000") == true && name.equals("Pixel Riot") == true && date.equals("2008/05/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_4?name=Pixel_Riot?date=2008_05_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A four-word lowercase name literal. Matching needs the exact case and single spaces
			// between the words.
			if (sess.equals("3") == true && name.equals("rui augusto costa pereira") == true && date.equals("2013/09/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_87?name=rui_augusto_costa_pereira?date=2013_09_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("2") == true && name.equals("Marcus Tillery") == true && date.equals("2013/12/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_78?name=Marcus_Tillery?date=2013_12_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// This block and two later ones share the same date text. They differ in session count
			// or name, so each catches its own licence.
			if (sess.equals("5") == true && name.equals("Damon Winthrop") == true && date.equals("2013/04/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_86?name=Damon_Winthrop?date=2013_04_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Arthur Mills") == true && date.equals("2011/01/30") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_14?name=Arthur_Mills?date=2011_01_30?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Wade Thornton") == true && date.equals("2011/09/20") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_18?name=Wade_Thornton?date=2011_09_20?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Carl Whitby") == true && date.equals("2013/04/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_59?name=Carl_Whitby?date=2013_04_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// If the URL constructor threw, openStream would not run and no request would be made.
			// result, set one line earlier, would still be true.
			if (sess.equals("1") == true && name.equals("Eugene Fallon") == true && date.equals("2007/05/23") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_36?name=Eugene_Fallon?date=2007_05_23?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Sven Halvorsen") == true && date.equals("2013/04/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_40?name=Sven_Halvorsen?date=2013_04_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("QRS Service Partners Co") == true && date.equals("2007/10/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_81?name=QRS_Service_Partners_Co?date=2007_10_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Clive Banner") == true && date.equals("2019/07/15") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_37?name=Clive_Banner?date=2019_07_15?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A second date for a name already tested earlier with the same session count.
			if (sess.equals("1") == true && name.equals("Nathan Wolsey") == true && date.equals("2013/03/05") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_41?name=Nathan_Wolsey?date=2013_03_05?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Same date text as the block above but 5 sessions and another name, so the two blocks
			// do not overlap.
			if (sess.equals("5") == true && name.equals("Rupert Gaines") == true && date.equals("2013/03/05") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_33?name=Rupert_Gaines?date=2013_03_05?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The date literal is matched character by character against the getter's output. It
			// is never checked as a calendar value.
			if (sess.equals("5") == true && name.equals("Dean Lockhart") == true && date.equals("2012/09/00") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_13?name=Dean_Lockhart?date=2012_09_00?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("5") == true && name.equals("Howard Brill") == true && date.equals("2014/01/15") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_39?name=Howard_Brill?date=2014_01_15?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("2") == true && name.equals("Joris Dekker") == true && date.equals("2011/09/09") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_72?name=Joris_Dekker?date=2011_09_09?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Felix Grant") == true && date.equals("2012/08/30") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_68?name=Felix_Grant?date=2012_08_30?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// With 10 sessions the text "10" passes. The name and date must then also match for
			// result to change.
			if (sess.equals("10") == true && name.equals("Curtis Bramwell") == true && date.equals("1970/01/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_69?name=Curtis_Bramwell?date=1970_01_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Lyle Prentice") == true && date.equals("2011/02/28") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_92?name=Lyle_Prentice?date=2011_02_28?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The same name and date appear in the first block with 2 sessions. This block needs
			// 1, so the two blocks between them cover both session counts for that holder.
			if (sess.equals("1") == true && name.equals("Alan Pierce") == true && date.equals("2009/09/16") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_90?name=Alan_Pierce?date=2009_09_16?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("2") == true && name.equals("Brett Coleman") == true && date.equals("2010/04/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_66?name=Brett_Coleman?date=2010_04_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Anil Senanayake") == true && date.equals("2009/01/31") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_20?name=Anil_Senanayake?date=2009_01_31?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// A second block for this name at 10000 sessions, with a date text different from the
			// earlier one.
			if (sess.equals("10000") == true && name.equals("Neville Ashcombe") == true && date.equals("2009/01/31") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_43?name=Neville_Ashcombe?date=2009_01_31?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10000") == true && name.equals("Gordon Pryce") == true && date.equals("2009/07/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_54?name=Gordon_Pryce?date=2009_07_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Worked case: a one-session licence with this name whose date text differs by a
			// single character passes two tests, fails the third, and leaves result unchanged.
			if (sess.equals("1") == true && name.equals("Barry Whitlock") == true && date.equals("1969/12/31") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_10?name=Barry_Whitlock?date=1969_12_31?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Roland Fisk") == true && date.equals("2011/10/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_74?name=Roland_Fisk?date=2011_10_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal is all capitals and contains a period, which the URL literal writes
			// as an underscore. A lowercase licence name fails the comparison.
			if (sess.equals("1") == true && name.equals("TECHMENDERS.EXAMPLE") == true && date.equals("2570/05/02") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_51?name=TECHMENDERS_EXAMPLE?date=2570_05_02?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Miles Harding") == true && date.equals("2014/07/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_91?name=Miles_Harding?date=2014_07_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Dominic Vance") == true && date.equals("1970/01/01") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_56?name=Dominic_Vance?date=1970_01_01?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Shares its date text with two later blocks. The session counts and names differ, so
			// one licence matches at most one of them.
			if (sess.equals("5") == true && name.equals("Reece Whitmore") == true && date.equals("1970/01/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_79?name=Reece_Whitmore?date=1970_01_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("5") == true && name.equals("Alf Sandvik") == true && date.equals("2014/07/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_47?name=Alf_Sandvik?date=2014_07_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Hector Aguilar") == true && date.equals("2013/10/14") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_77?name=Hector_Aguilar?date=2013_10_14?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The name literal contains a hyphen, shown as an underscore in the URL literal. The
			// licence name must contain the hyphen.
			if (sess.equals("3") == true && name.equals("Joost Verhagen JV-systems") == true && date.equals("1970/01/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_83?name=Joost_Verhagen_JV_systems?date=1970_01_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Vik Raman") == true && date.equals("1970/01/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_84?name=Vik_Raman?date=1970_01_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("10") == true && name.equals("Colin Ashby") == true && date.equals("2012/11/27") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_82?name=Colin_Ashby?date=2012_11_27?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Ross Kimble") == true && date.equals("2012/04/07") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_23?name=Ross_Kimble?date=2012_04_07?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// Needs 5 sessions. A one-session licence with the same name and date fails at the
			// first comparison and sends no request.
			if (sess.equals("5") == true && name.equals("QPX Services") == true && date.equals("2010/04/16") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_49?name=QPX_Services?date=2010_04_16?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			if (sess.equals("1") == true && name.equals("Elliot Crowder") == true && date.equals("2011/10/24") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_67?name=Elliot_Crowder?date=2011_10_24?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}
		try {
			String name = lic.getName();
			String date = lic.getSupportStartFormattedYMD();
			String sess = lic.getSessions() + "";

			// The last entry. After it, result is true if any block matched, whatever happened to
			// the requests those matches sent.
			if (sess.equals("1") == true && name.equals("Norman Pike") == true && date.equals("2010/03/09") == true) {
				result = true;
				URL url = new URL("http://www.vendor.example/revoked_license_70?name=Norman_Pike?date=2010_03_09?version=5-5?time=" + System.currentTimeMillis());
				InputStream is = url.openStream();
				is.close();
			}
		}
		catch (Exception e) {}

		// Returns false for a null licence, for one whose getters throw in every block, or when no
		// condition matched. Returns true when at least one matched, even if every report to the
		// server failed.
		return result;
	}
}
