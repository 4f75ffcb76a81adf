package cn.com.broadlink.econtrol.plus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the app's own launcher under Robolectric, with the cloud stand-in running.
 * mvn -q test -Dtest=LaunchApp -Dwalk="tap:Got it;wait:3000;type:NAME=TEXT;tap:NAME;back"
 * It is left out of the normal suite and prints every screen it reaches, on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class LaunchApp {

    @Test
    public void walk() {
        new AppWalker().asSystem().grantAll().launch().run(System.getProperty("walk"));
    }
}
