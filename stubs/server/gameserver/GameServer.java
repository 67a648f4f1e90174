package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the HTTP game server that NetworkConnection talks to, a game's server that can't be
 * had. It keeps rooms in memory and answers the form posts in the form NetworkConnection parses:
 * "e message" for an error. Run it on this machine with
 * {@code java stubs/server/gameserver/GameServer.java [port]} (8080 by default).
 */
public class GameServer {
    static final int PINK_CAPTAIN = 0;
    static final int BLUE_CAPTAIN = 1;
    static final int PINK_GUESSER = 2;
    static final int BLUE_GUESSER = 3;

    static class Room {
        /** Parallel lists, the master first; -1 is a player who joined a running game and has no role yet. */
        final List<String> users = new ArrayList<>();
        final List<Integer> roles = new ArrayList<>();
        int mode = 0;
        String turn = "";
        String cards = "";
        String cardsType = "";
        String selectedCards = "";
        String cardToConfirm = "";
    }

    private final Map<String, Room> rooms = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("Game server stand-in on http://localhost:" + port + "/");
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
            }
            String reply;
            synchronized (game) {
                reply = game.answer(exchange.getRequestURI().getPath().substring(1), form);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    String answer(String action, Map<String, String> form) {
        if (action.equals("new_game")) {
            String code;
            do {
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    name.append("123456789abcdfghjkmnpqrstuvwxyz".charAt(new Random().nextInt(31)));
                }
                code = name.toString();
            } while (rooms.containsKey(code));
            Room room = new Room();
            room.users.add(form.get("user"));
            room.roles.add(PINK_CAPTAIN);
            rooms.put(code, room);
            return code;
        }
        String game_name = form.get("game_name");
        Room room = rooms.get(game_name);
        if (room == null) {
            return "e No game has the code " + game_name;
        }
        switch (action) {
            case "join_game":
                String user = form.get("user");
                if (room.users.contains(user)) {
                    return "e The name " + user + " is already in the game";
                }
                room.users.add(user);
                if (room.mode == 1) {
                    room.roles.add(-1);
                    List<String> taken = new ArrayList<>();
                    for (int role : room.roles) {
                        if (role != -1) {
                            taken.add(String.valueOf(role));
                        }
                    }
                    return "j" + String.join(",", taken);
                }
                room.roles.add(findRole(room.roles));
                return "ok";
            case "get_data":
                List<String> roles = new ArrayList<>();
                for (int role : room.roles) {
                    roles.add(String.valueOf(role));
                }
                return "g" + game_name + "\nu" + String.join(",", room.users) + "\nr" + String.join(",", roles)
                        + "\nm" + room.mode + "\nt" + room.turn + "\nc" + room.cards + "\ny" + room.cardsType
                        + "\ns" + room.selectedCards + "\np" + room.cardToConfirm;
            case "start_game":
                room.mode = 1;
                room.cards = form.get("cards");
                room.cardsType = form.get("cards_type");
                room.turn = form.get("turn");
                room.selectedCards = "";
                room.cardToConfirm = "";
                return "ok";
            case "restart_game":
                room.mode = 0;
                room.cards = "";
                room.cardsType = "";
                room.selectedCards = "";
                room.cardToConfirm = "";
                return "ok";
            case "select_card":
                room.cardToConfirm = form.get("card_to_confirm");
                return "ok";
            case "confirm_card":
                confirmCard(room);
                return "ok";
            case "set_turn":
                room.turn = form.get("turn");
                return "ok";
            case "change_role":
                setRole(room, form.get("user_name"), form.get("role"));
                return "ok";
            case "change_roles":
                setRole(room, form.get("user_name"), form.get("role"));
                setRole(room, form.get("user_name2"), form.get("role2"));
                return "ok";
            case "disconnect":
                int index = room.users.indexOf(form.get("user_name"));
                if (index != -1) {
                    room.users.remove(index);
                    room.roles.remove(index);
                }
                if (room.users.isEmpty()) {
                    rooms.remove(game_name);
                }
                return "ok";
            default:
                return "e Unknown request " + action;
        }
    }

    private static void setRole(Room room, String user, String role) {
        int index = room.users.indexOf(user);
        if (index != -1) {
            room.roles.set(index, Integer.parseInt(role));
        }
    }

    /**
     * Reveals the card awaiting confirmation, unless it is revealed already or off the board; a card
     * that is not of the team in turn passes the turn to the other team.
     */
    private static void confirmCard(Room room) {
        String[] types = room.cardsType.split(",");
        List<String> selected = new ArrayList<>();
        if (!room.selectedCards.isEmpty()) {
            selected.addAll(List.of(room.selectedCards.split(",")));
        }
        int card;
        try {
            card = Integer.parseInt(room.cardToConfirm);
        } catch (NumberFormatException e) {
            return;
        }
        if (card < 0 || card >= types.length || selected.contains(room.cardToConfirm)) {
            return;
        }
        selected.add(room.cardToConfirm);
        if (!types[card].equals(room.turn)) {
            room.turn = String.valueOf(room.turn.equals(String.valueOf(BLUE_GUESSER)) ? PINK_GUESSER : BLUE_GUESSER);
        }
        room.selectedCards = String.join(",", selected);
        room.cardToConfirm = "";
    }

    /**
     * The pink captain first, then the blue captain, then the smaller team of guessers, ties to pink.
     */
    private static int findRole(List<Integer> roles) {
        int blue_players = 0;
        int pink_players = 0;
        for (int role : roles) {
            if (role == BLUE_GUESSER) {
                blue_players++;
            } else if (role == PINK_GUESSER) {
                pink_players++;
            }
        }
        if (!roles.contains(PINK_CAPTAIN)) {
            return PINK_CAPTAIN;
        } else if (!roles.contains(BLUE_CAPTAIN)) {
            return BLUE_CAPTAIN;
        }
        return blue_players >= pink_players ? PINK_GUESSER : BLUE_GUESSER;
    }
}
