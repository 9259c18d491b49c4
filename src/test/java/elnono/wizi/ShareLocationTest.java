package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import elnono.wizi.core.LocaleBundle;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.TextLabel;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.ShareLocationScreen;

public class ShareLocationTest {
    /** Focuses the field right under the caption with this label key, as a user reads the form. */
    static void fieldUnder(String key) throws Exception {
        Vector items = (Vector) Emu.get(Emu.current(), ItemListCanvas.class, "items");
        for (int i = 0; i < items.size(); i++)
            if (items.elementAt(i) instanceof TextLabel
                    && LocaleBundle.instance.getLabel(key).equals(Emu.get(items.elementAt(i), TextLabel.class, "text")))
                Emu.focus(i + 1);
    }

    @Test
    public void shareMyLocationReachesTheServerAndTheContact() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(45);
        Emu.screen(ShareLocationScreen.class);
        fieldUnder("ShareMyLocation.Label.FriendlyName");
        Emu.type("dee");
        fieldUnder("ShareMyLocation.Label.Email");
        Emu.type("dora@mail.example");
        // a digit typed before the last letter of the message while another is pending inserts, never overwrites
        Emu.focus("messageText");
        Emu.key(Emu.LEFT);
        Emu.key('2');
        Emu.key('3');
        Emu.sleep(1300);
        assertEquals("I'm here. This is my locationad.", Emu.focusedText());
        // the focus went down past the closed duration list: opening and closing it keeps one hour
        Emu.focus("durationChoice");
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT1);
        Emu.screen(FriendsScreen.class);
        // one hour (the form's default), the "I'm here" template as the message
        Emu.waitFor(() -> Emu.state().matches("(?s).*locationShare \\d+ from=ann contact=dora@mail.example toUser=dora"
                + " friendlyName=dee duration=60 .*"), 10000);
        String got = Emu.post("GetNotification", "Username=dora&Password=dora1");
        assertTrue(got, got.contains("<TimeTagOrigin>ann</TimeTagOrigin>") && got.contains("<Type>Share</Type>"));
    }
}
