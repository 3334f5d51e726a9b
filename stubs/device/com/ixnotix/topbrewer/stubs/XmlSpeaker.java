// Stands in for the STC/XML side of a coffee machine's firmware (used by ClassicMachine): a
// request is the text of <request><headers><method/><path/></headers>[<body/>]</request> ending
// with '\r'; the answer is <response><headers><host_ver/><status/></headers>[<body/>]</response>
// followed by byte 4, built from the machine's state. Status codes are HTTP's: 200, 201 for an
// order that starts brewing, 202 for an accepted clean, 400 for a request that is no XML request,
// 404 for an unknown path or drink, 405 for a known path with the wrong method, 503 for a machine
// that is unavailable or busy.
package com.ixnotix.topbrewer.stubs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

final class XmlSpeaker implements ClassicMachine.Speaker {

    private static final byte END_OF_REQUEST = '\r';
    private static final byte END_OF_ANSWER = 4;

    private final ClassicMachine machine;

    XmlSpeaker(ClassicMachine machine) {
        this.machine = machine;
    }

    @Override
    public byte[] greeting() {
        return new byte[0];
    }

    @Override
    public byte[] take(ByteArrayOutputStream pending) {
        byte[] bytes = pending.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == END_OF_REQUEST) {
                pending.reset();
                pending.write(bytes, i + 1, bytes.length - i - 1);
                return Arrays.copyOf(bytes, i);
            }
        }
        return null;
    }

    @Override
    public byte[] answer(byte[] request) {
        byte[] xml = answer(new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        byte[] answer = Arrays.copyOf(xml, xml.length + 1);
        answer[xml.length] = END_OF_ANSWER;
        return answer;
    }

    /** The answer to one request's text. */
    String answer(String text) {
        Element request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            machine.log("", text);
            return response(400, null);
        }
        Element headers = child(request, "headers");
        if (!request.getTagName().equals("request") || headers == null) {
            machine.log("", text);
            return response(400, null);
        }
        String method = text(headers, "method");
        String path = text(headers, "path");
        machine.log((method + " " + path).trim(), text);

        String wanted;
        if (path.equals("menu") || path.equals("brew_status") || path.equals("temperatures")
                || path.matches("menu/\\d{1,9}")) {
            wanted = "GET";
        } else if (path.equals("orders") || path.equals("clean") || path.equals("reset")) {
            wanted = "POST";
        } else {
            return response(404, null);
        }
        if (!method.equals(wanted)) {
            return response(405, null);
        }

        switch (path) {
            case "menu":
                return response(200, menu() + menuStatus(machine.status()));
            case "brew_status":
                return brewStatus(machine.brewStep());
            case "temperatures":
                return response(200, temperatures());
            case "orders":
                return order(child(child(request, "body"), "order"));
            case "clean":
                return response(machine.clean(), null);
            case "reset":
                return response(machine.reset(), null);
            default:
                ClassicMachine.Drink drink = machine.drink(Integer.parseInt(path.substring(5)));
                if (drink == null) {
                    return response(404, null);
                }
                return response(200, details(drink));
        }
    }

    private String order(Element order) {
        int id;
        try {
            id = Integer.parseInt(text(order, "id"));
        } catch (NumberFormatException e) {
            return response(400, null);
        }
        int status = machine.order(id);
        if (status != 201) {
            return response(status, null);
        }
        StringBuilder body = new StringBuilder("<order>");
        element(body, "id", machine.orderId());
        return response(status, body.append("</order>").toString());
    }

    private String menu() {
        StringBuilder xml = new StringBuilder("<menu>");
        element(xml, "uid", machine.getUniqueIdentifier());
        xml.append("<menu_items>");
        for (ClassicMachine.Drink drink : machine.getDrinks()) {
            xml.append("<i>");
            element(xml, "id", drink.id);
            element(xml, "n", drink.name);
            element(xml, "gid", drink.graphicId);
            element(xml, "p", Math.round(drink.price * 100)); // hundredths, as the app reads it
            xml.append("</i>");
        }
        return xml.append("</menu_items></menu>").toString();
    }

    private String details(ClassicMachine.Drink drink) {
        StringBuilder xml = new StringBuilder("<menu_item>");
        element(xml, "id", drink.id);
        element(xml, "n", drink.name);
        element(xml, "gid", drink.graphicId);
        element(xml, "p", Math.round(drink.price * 100)); // hundredths, as the app reads it
        element(xml, "carafe", drink.carafe ? 1 : 0);
        element(xml, "min", drink.minimum);
        element(xml, "nom", drink.nominal);
        element(xml, "max", drink.maximum);
        if (!drink.ingredients.isEmpty()) {
            xml.append("<ingredients>");
            for (ClassicMachine.Ingredient ingredient : drink.ingredients) {
                xml.append("<i>");
                element(xml, "id", ingredient.id);
                for (ClassicMachine.Variant variant : ingredient.variants) {
                    xml.append("<v>");
                    element(xml, "va", variant.id);
                    element(xml, "n", variant.name);
                    element(xml, "gid", variant.graphicId);
                    element(xml, "min", String.format(Locale.ROOT, "%.2f", variant.minimum));
                    element(xml, "nom", String.format(Locale.ROOT, "%.2f", variant.nominal));
                    element(xml, "max", String.format(Locale.ROOT, "%.2f", variant.maximum));
                    element(xml, "u", variant.unit);
                    xml.append("</v>");
                }
                element(xml, "selected_variant", ingredient.variants.get(0).id);
                xml.append("</i>");
            }
            xml.append("</ingredients>");
        }
        element(xml, "number_of_cups", 1);
        element(xml, "max_cups", drink.maxCups);
        return xml.append("</menu_item>").toString();
    }

    private String menuStatus(ClassicMachine.Status status) {
        StringBuilder xml = new StringBuilder("<menu_status>");
        element(xml, "sys_status", status.systemState);
        element(xml, "error", status.error);
        element(xml, "oid", status.orderId);
        element(xml, "uid", machine.getUniqueIdentifier());
        element(xml, "a", status.available ? 1 : 0);
        StringBuilder codes = new StringBuilder();
        for (int code : status.drinkCodes) {
            codes.append(codes.length() == 0 ? "" : "_").append(code);
        }
        element(xml, "drink_avail", codes.toString());
        return xml.append("</menu_status>").toString();
    }

    private String brewStatus(ClassicMachine.Brew brew) {
        StringBuilder body = new StringBuilder(menuStatus(brew.status));
        body.append("<brew_status>");
        element(body, "bs", brew.phase);
        element(body, "eta", String.format(Locale.ROOT, "%.1f", brew.eta));
        body.append("</brew_status>");
        return response(200, body.toString());
    }

    private String temperatures() {
        StringBuilder xml = new StringBuilder("<temperatures>");
        for (ClassicMachine.Heater heater : machine.heaters()) {
            xml.append("<t>");
            element(xml, "n", heater.name);
            element(xml, "v", String.format(Locale.ROOT, "%.1f", heater.value));
            element(xml, "s", heater.ready() ? 1 : 0);
            xml.append("</t>");
        }
        return xml.append("</temperatures>").toString();
    }

    private String response(int status, String body) {
        StringBuilder xml = new StringBuilder("<response><headers>");
        element(xml, "host_ver", machine.getHostVersion());
        element(xml, "status", status);
        xml.append("</headers>");
        if (body != null) {
            xml.append("<body>").append(body).append("</body>");
        }
        return xml.append("</response>").toString();
    }

    private static void element(StringBuilder xml, String name, Object value) {
        String text = String.valueOf(value)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }

    /** The first child element of parent named name, or null. */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The trimmed text of parent's child element name, or "" when there is none. */
    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? "" : child.getTextContent().trim();
    }
}
