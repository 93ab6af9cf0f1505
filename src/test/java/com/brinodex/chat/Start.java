package com.brinodex.chat;

import com.brinodex.chat.stubs.SummonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileWriter;
import java.time.Duration;

/**
 * The app's start under Robolectric, which plays the device: `mvn test -Dtest=Start` launches the
 * manifest's launcher activity, lets it run for a few seconds, and leaves what the screen shows in
 * target/start.png and target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SummonServer.start();
        Host host = new Host();
        host.launch();
        host.run(Duration.ofSeconds(Long.getLong("start.seconds", 5)));
        host.screenshot("target/start.png");
        String texts = host.top().getClass().getName() + "\n" + host.texts();
        try (FileWriter out = new FileWriter("target/start.txt")) {
            out.write(texts);
        }
        System.out.println(texts);
    }
}
