// Stand-in for Minecraft's client main: sets up the client, lets Fabric Loader start the mods, then reads
// console commands (one a line, a line starting with # is a comment) from standard input until `quit` or its end.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;

/**
 * Unlike Minecraft's Main, which reads launch arguments, opens a window and runs its own game
 * loop, this class ignores its arguments. It moves the client on only when commands read from
 * standard input ask it to.
 */
public final class Main {
    private final Minecraft minecraft;
    private double mouseX;
    private double mouseY;
    private boolean mouseDown;

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft(FabricLoaderImpl.INSTANCE.getGameDir());
        FabricLoaderImpl.INSTANCE.startClient();
        Main console = new Main(minecraft);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String command = line.trim().startsWith("#") ? "" : line.trim();
            if (command.equals("quit")) {
                break;
            }
            if (!command.isEmpty()) {
                try {
                    // The first word names the command and the trimmed rest is its argument text.
                    // An exception is printed with its stack trace, and then the next line is
                    // read.
                    console.run(command.split("\\s+", 2)[0], command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "");
                } catch (Exception e) {
                    System.out.println("error: " + command + ": " + e);
                    e.printStackTrace();
                }
                System.out.flush();
            }
        }
        System.out.flush();
        System.exit(0);
    }

    private void run(String name, String rest) throws Exception {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Screen screen = minecraft.screen;
        switch (name) {
            case "world" -> {
                minecraft.joinWorld(Arrays.asList(a));
                System.out.println("joined " + minecraft.level.dimension().identifier() + " at 32 80 0");
            }
            case "leave" -> minecraft.leaveWorld();
            case "pos" -> minecraft.player.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "look" -> minecraft.player.setRot(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
            case "time" -> server().dayTime = Long.parseLong(a[0]);
            case "weather" -> {
                server().rain = Float.parseFloat(a[0]);
                server().thunder = Float.parseFloat(a[1]);
            }
            case "skylight" -> server().skyLight = Integer.parseInt(a[0]);
            case "gamemode" -> server().gameMode = a[0];
            case "cheats" -> server().cheats = a[0].equals("on");
            case "key" -> {
                int key = InputConstants.class.getField("KEY_" + a[0]).getInt(null);
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key, 0, 0));
                } else {
                    minecraft.options.keyMappings.stream().filter(m -> m.key() == key).forEach(KeyMapping::click);
                }
            }
            case "tick" -> {
                for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) {
                    minecraft.tick();
                    minecraft.gameRenderer.render(minecraft, (int) mouseX, (int) mouseY);
                }
            }
            case "render" -> minecraft.gameRenderer.render(minecraft, (int) mouseX, (int) mouseY).forEach(System.out::println);
            case "screen" -> System.out.println(screen == null ? "screen none"
                    : "screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
            case "widgets" -> {
                List<? extends GuiEventListener> children = screen.children();
                for (int i = 0; i < children.size(); i++) {
                    if (children.get(i) instanceof AbstractWidget w) {
                        String text = w instanceof EditBox box ? box.getValue() : w.getMessage().getString();
                        System.out.printf("%d %s %d %d %d %d active=%s visible=%s %s%n", i, kind(w), w.getX(), w.getY(),
                                w.getWidth(), w.getHeight(), w.active, w.visible, text);
                    }
                }
            }
            case "click" -> click(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "press" -> {
                AbstractWidget target = screen.children().stream()
                        .filter(c -> c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(rest))
                        .map(c -> (AbstractWidget) c).findFirst().orElse(null);
                if (target == null) {
                    System.out.println("no widget: " + rest);
                } else {
                    click(target.getX() + target.getWidth() / 2.0D, target.getY() + target.getHeight() / 2.0D);
                }
            }
            // Mouse input reaches a screen only through these commands, always as the left button.
            // The first drag after a release acts as a press, and each later one drags by the
            // distance from the last point.
            case "drag" -> {
                double x = Double.parseDouble(a[0]);
                double y = Double.parseDouble(a[1]);
                if (!mouseDown) {
                    mouseDown = true;
                    screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
                } else {
                    screen.mouseDragged(new MouseButtonEvent(x, y, 0), x - mouseX, y - mouseY);
                }
                mouseX = x;
                mouseY = y;
            }
            case "release" -> {
                mouseDown = false;
                screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, 0));
            }
            case "scroll" -> {
                mouseX = Double.parseDouble(a[0]);
                mouseY = Double.parseDouble(a[1]);
                screen.mouseScrolled(mouseX, mouseY, 0.0D, Double.parseDouble(a[2]));
            }
            case "type" -> {
                if (screen.getFocused() instanceof EditBox box) {
                    box.insertText(rest);
                }
            }
            case "guiscale" -> {
                minecraft.options.guiScale().set(Integer.parseInt(a[0]));
                minecraft.setScreen(screen);
            }
            case "screenshot" -> ImageIO.write(minecraft.getMainRenderTarget().frame, "png", new File(rest));
            case "reload" -> minecraft.reloadResourcePacks();
            default -> System.out.println("unknown command: " + name);
        }
    }

    private IntegratedServer server() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("no world");
        }
        return server;
    }

    private void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        minecraft.screen.mouseClicked(event, false);
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(event);
        }
    }

    private static String kind(AbstractWidget widget) {
        return widget instanceof Button ? "button" : widget instanceof EditBox ? "field"
                : widget instanceof AbstractSliderButton ? "slider" : widget.getClass().getSimpleName();
    }
}
