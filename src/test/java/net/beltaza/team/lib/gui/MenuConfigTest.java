/*
 * Checks MenuConfig, which reads a menu section from YAML into a grid of slots: a title, layout
 * lines of symbols, a filler symbol, and named items with a material, symbol and action. It then
 * renders items into an inventory and sets the page arrows. load parses the text through a logger
 * whose only handler stores each message in warnings. Tests can therefore assert what was
 * reported, since mistakes are logged and never thrown. Tests that build inventories or items
 * start a server first.
 */
package net.beltaza.team.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInInventory;
import standin.server.StandInServer;

class MenuConfigTest {

    static final String FILE = """
            shop:
              title: "&8Shop of %owner%"
              list-symbol: "*"
              layout:
                - "**x*<*y>*"
                - "###  ####"
              items:
                close:
                  material: barrier
                  symbol: "x"
                  action: exit
                  name: "&cClose %owner%"
                  lore: ["&7Bye %owner%", "%hint%", ""]
                info:
                  material: DIAMOND
                  symbol: "y"
                page_previous:
                  material: ARROW
                  symbol: "<"
                page_next:
                  material: ARROW
                  symbol: ">"
                border:
                  material: BLACK_STAINED_GLASS_PANE
                  symbol: "#"
                entry:
                  material: BOOK
            """;

    @TempDir
    File dir;
    StandInServer server;
    final List<String> warnings = new ArrayList<>();

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    MenuConfig load(String yaml) {
        Logger logger = Logger.getAnonymousLogger();
        // With parent handlers off, messages reach only the collecting handler and do not spill
        // into the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return MenuConfig.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)), "shop.layout", logger);
    }

    @Test
    void readsTheLayoutItemsAndActions() {
        MenuConfig menu = load(FILE);
        assertEquals("&8Shop of %owner%", menu.title());
        assertEquals(2, menu.rows());
        assertEquals('*', menu.fillerSymbol());
        // Slots run left to right, nine per row. In the first line '**x*<*y>*' the stars sit at 0,
        // 1, 3, 5 and 8, and the two spaces in '###  ####' are slots 12 and 13.
        assertEquals(List.of(0, 1, 3, 5, 8), menu.layout().slotsOf('*'));
        assertEquals(List.of(12, 13), menu.layout().slotsOf(' '));
        assertEquals(List.of(2), menu.slotsOfAction("exit"));
        // When an item has an action, slots are found under that action, so 'close' is found only
        // as exit; border and entry have no action and use their key.
        assertEquals(List.of(), menu.slotsOfAction("close"), "the action replaces the key");
        assertEquals(List.of(9, 10, 11, 14, 15, 16, 17), menu.slotsOfAction("border"));
        assertEquals("exit", menu.actionAt(2));
        // Filler and blank slots have no action, and out-of-range slots such as -1 and 18 give
        // null rather than throwing.
        assertNull(menu.actionAt(0));
        assertNull(menu.actionAt(12));
        assertNull(menu.actionAt(-1));
        assertNull(menu.actionAt(18));
        assertEquals("entry", menu.item("entry").action());
        assertNull(menu.item("nope"));
        assertEquals(List.of(), warnings);
    }

    @Test
    void rendersPlacedItemsAndSkipsSymbols() {
        server = StandInServer.start(dir);
        MenuConfig menu = load(FILE);
        Inventory inventory = Bukkit.createInventory(null, 18, "x");
        inventory.setItem(0, new ItemStack(Material.STONE));
        inventory.setItem(9, new ItemStack(Material.STONE));
        // Passing '#' as the skipped symbol leaves the border slots empty. The expected
        // description shows %owner% filled in, while the empty hint and the empty third lore line
        // stay as blank parts.
        menu.render(inventory, Map.of("owner", "Bob", "hint", ""), '#');
        assertEquals("BARRIER \"Close Bob\" | Bye Bob | ", StandInInventory.describe(inventory.getItem(2)));
        assertNull(inventory.getItem(0), "list slots are cleared for the menu");
        assertNull(inventory.getItem(9), "a skipped symbol is left empty");
        assertNull(inventory.getItem(12));

        // The arrows carry page numbers as stack amounts: at page 2 of 5 the previous arrow holds
        // 2 and the next holds 4, and at page 4 the next arrow holds 5.
        menu.paging(inventory, 2, 5);
        assertEquals(2, inventory.getItem(4).getAmount());
        assertEquals(4, inventory.getItem(7).getAmount());
        menu.paging(inventory, 4, 5);
        assertEquals(5, inventory.getItem(7).getAmount());
    }

    @Test
    void mistakesAreLoggedNotThrown() {
        server = StandInServer.start(dir);
        // Three faults are planted: an unknown material, a layout line of three symbols instead of
        // nine, and an item 'broken' with a name but no material.
        MenuConfig bad = load(FILE.replace("DIAMOND", "NOT_A_THING").replace("\"###  ####\"", "\"###\"")
                + "    broken:\n      name: x\n");
        assertEquals(3, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("layout line '###' has 3 symbols"), warnings.get(0));
        assertTrue(warnings.get(1).contains("unknown material 'NOT_A_THING'"), warnings.get(1));
        assertTrue(warnings.get(2).contains("item 'broken'"), warnings.get(2));
        // The short line is padded with blanks, so after the three border slots the rest of row
        // two, 12 to 17, is blank.
        assertEquals(List.of(12, 13, 14, 15, 16, 17), bad.layout().slotsOf(' '));
        Inventory inventory = Bukkit.createInventory(null, 18, "x");
        inventory.setItem(15, new ItemStack(Material.STONE));
        bad.render(inventory, Map.of());
        // The info item with an unknown material is still placed at its slot 6, but as a barrier,
        // and the blank slot 15 is cleared.
        assertEquals(Material.BARRIER, inventory.getItem(6).getType());
        assertNull(inventory.getItem(15));

        // Seven layout lines are cut to six with a warning, and a section without a layout gets
        // one row.
        MenuConfig tall = load("shop:\n  layout: [a, b, c, d, e, f, g]\n");
        assertEquals(6, tall.rows());
        assertTrue(warnings.get(warnings.size() - 1).contains("the layout has 7 lines instead of 1 to 6"), warnings.toString());
        assertEquals(1, load("shop:\n  title: empty\n").rows());
    }
}
