/*
 * Registers two printers for OnMessage on the bus, calls onMessage through the object that of()
 * yields, then removes the first printer and calls again.
 */
import com.zallemex.event_bus.EventBus;

public class Example {

    public interface OnMessage {
        void onMessage(String text);
    }

    public static class Printer implements OnMessage {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        public void onMessage(String text) {
            System.out.println(name + " got " + text);
        }
    }

    public static void main(String[] args) {
        EventBus bus = EventBus.getInstance();
        Printer first = new Printer("first");
        bus.register(first, OnMessage.class);
        bus.register(new Printer("second"), OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hello"));

        // Removes only the first printer, and the second stays registered for the later call.
        bus.unRegister(first, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("bye"));
    }
}
