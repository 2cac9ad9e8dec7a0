/*
 * Runs one JUnit test method under Robolectric from a plain main, so the app lives on a simulated
 * Android runtime while a loop reads text commands from standard input. main runs only
 * Session.run, prints each failure's trace and exits with 0 or 1. run builds a Phone, launches the
 * app, then hands each line to command and prints the screen whenever command returns true.
 * Commands that only change the account server or print their own answer return false, so no
 * screen follows them.
 */
package com.obvatia;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app on a phone played by Robolectric and takes a user's commands from standard input,
 * one a line, printing the screen after each. See README.md for the commands.
 */
public class Launcher {

	public static void main(String[] args) {
		// Request.method limits the run to this one method, and the RunWith runner on Session sets
		// up Android before run starts.
		Result r = new JUnitCore().run(Request.method(Session.class, "run"));
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			Phone phone = new Phone();
			System.out.println("[phone] account server stand-in at " + phone.server.baseUrl());
			phone.launch();
			System.out.print(phone.screen());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped without an echo, so a piped
				// script can carry its own notes.
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				if (line.equals("quit")) break;
				try {
					// Catching Throwable means an AssertionError from Phone's view lookups is
					// printed, the screen is still shown, and the loop goes on.
					if (!command(phone, line)) continue;
				} catch (Throwable e) {
					System.out.println("[phone] " + e);
				}
				System.out.print(phone.screen());
			}
			phone.stop();
		}

		private boolean command(Phone phone, String line) {
			// A limit of 3 keeps spaces in type's text: "type name Ann Lee" gives w = {type, name,
			// "Ann Lee"}.
			String[] w = line.split("\\s+", 3);
			String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
			switch (w[0]) {
				case "show": break;
				case "tap": phone.tap(arg); break;
				case "hold": phone.hold(arg); break;
				case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
				case "choose": phone.choose(w[1], w[2]); break;
				case "item": phone.item(Integer.parseInt(arg)); break;
				case "holditem": phone.holdItem(Integer.parseInt(arg)); break;
				case "menu": phone.menu(arg); break;
				case "menus": System.out.println("  menu: " + phone.menuTitles()); return false;
				case "answer": phone.answer(arg); break;
				case "back": phone.back(); break;
				case "wait": phone.waitFor(Long.parseLong(arg)); break;
				case "launch": phone.launch(); break;
				case "user": phone.server.addUser(w[1], w[2], w[1] + "@example.com", true); return false;
				case "balance": phone.server.setBalance(w[1], Double.parseDouble(w[2])); return false;
				case "unreachable": phone.server.setUnreachable(w[1], true); return false;
				case "code": System.out.println("  code sent to " + arg + ": " + phone.server.lastCode(arg)); return false;
				case "push": phone.push(arg); break;
				case "as": {
					String[] a = arg.split("\\s+", 5);
					System.out.println("  server: " + phone.server.act(a[0], a[1], a[2], a.length > 3 ? a[3] : null, a.length > 4 ? a[4] : null));
					return false;
				}
				case "sms": phone.sms(w[1], w.length > 2 ? w[2] : ""); break;
				// Any word other than "down" brings the server back.
				case "server": phone.server.down = arg.equals("down"); return false;
				case "pick": phone.pick(Integer.parseInt(arg)); break;
				// The split is at the last space, so "contact Ann Lee 0770" saves the name "Ann
				// Lee" with the number "0770".
				case "contact": phone.saveContact(arg.substring(0, arg.lastIndexOf(' ')), arg.substring(arg.lastIndexOf(' ') + 1)); break;
				default:
					System.out.println("  unknown command; see README.md");
					return false;
			}
			return true;
		}
	}
}
