// Stand-in for the app's backend: the hub, event center, accounts service, login portal, event
// directory, attendee directory, profile host, chat, live Q&A, version check, game and online
// event guide services that the string resources cc_hub_basesync, cc_event_center_basesync,
// cc_hub_accounts, cc_login_portal, cc_events_host, cc_attendee_directory_basesync,
// cc_profile_host, cc_chat, cc_authentication_service, cc_versions_host, cc_game_host,
// cc_online_event_guide (all localhost:8085) name. It speaks
// HTTPS on localhost, answering exactly the requests the app makes (through CompassUriBuilder and
// the URLs it hands out), in the forms the app's parsers read. It keeps what it is sent and answers
// from what it holds; its content is the JSON files of a data directory (see Store).
//
// This folder (stubs/server) is a TEST source root (build-helper add-test-source in pom.xml): the
// app never links to it; tests and the start run it in-process:
//     BackendStandIn.start(dataDir);   // sets javax.net.ssl.trustStore, listens on the port
//     ...
//     BackendStandIn.stop();
// The port is the system property bearing.standin.port (default 8085, what the strings name).
// The TLS key (CN=localhost) and the trust store are made by keytool at build time in
// target/standin/; the event schema is read from src/main/assets/migrations. Both are found
// under the system property bearing.standin.home (default: the working directory, the project).
//
// Endpoints (method, path; {e} an event oid):
//   GET    /api/client/event_directory/{app}/directory   event directory and search (agent, hidden,
//                                                         search, window=current|past, preview, page)
//   GET    /client/v3/events/{e}                          event (directory info, download, event sync;
//                                                         preview, timeframe, short_code)
//   POST   /client/v3/events/{e}/check_access             locked event: short_code -> event_secret
//   POST   /client/v3/events/{e}/respondents              survey respondent token (PUT too)
//   GET    /e/{e}/database.zip                            event database (schema + held rows), Range
//   GET    /e/{e}/assets.zip                              event assets (events/{e}/assets/)
//   GET    /e/{e}/maps/{map}/tiles.zip                    image map tiles (events/{e}/maps/{map}.png)
//   GET    /e/{e}/sync/{time}.js                          down sync row counts, or full_database
//   GET    /e/{e}/{table}/new_and_updated/{time}.js       down sync changed rows of a table
//   GET    /e/{e}/{table}/deleted/{time}.js               down sync deleted rows of a table
//   GET    /api/client/events/{e}/theme                   event theme
//   GET    /attendee_directory/{e}/sync                   attendee directory (secret, since, page)
//   GET    /client/v3/user/event/{e}/aggregate            the user's items since (user aggregate sync),
//                                                         with the appointments the user is invited to
//                                                         and the organizer's row of the user's own
//   POST   /client/v3/user/events/{e}/scheduled_activities         session registration (DELETE
//                                                         .../{oid}: unregistration)
//   POST   /client/v3/user/events/{e}/photos                       photo reservation
//   PUT    /client/v3/user/events/{e}/photos/{oid}/upload          photo image (multipart)
//   PUT    /client/v3/user/events/{e}/photos/{oid}                 photo finish / update
//   GET    /client/v3/user/events/{e}/photos/for_entity/{type}/{oid}  photos of a session
//   POST   /client/v3/user/events/{e}/shares                       activity feed post
//   GET    /client/v3/user/events/{e}/shares/{oid}/comments        comments of a post (POST adds)
//   POST   /client/v3/user/events/{e}/contacts/share_contact/{contact id}
//   GET    /client/v3/user/events/{e}/contacts/list_received/all
//   GET    /client/v3/user/events/{e}/contacts/list_shared
//   PUT    /client/v3/user/events/{e}/contacts/accept/{oid}   (and contacts/ignore/{oid})
//   GET    /client/v3/user/events/{e}/external_appointments/[{form}/]external_form
//   POST   /client/v3/user/events/{e}/external_appointments/form   appointment form page (web view)
//   GET    /client/v3/user/events/{e}/attendee_attachments    travel data (event attendee_attachments_api)
//   POST   /leads/{e}                                     lead scan upload (a lead gatherer role's submit_url)
//   *      /client/v3/user/events/{e}/{collection}[/{oid}[/{sub}[/{oid}]]]  the user's items: upsync
//          and my schedule (schedule_items, schedule_item_invitees, notes, checkins, bookmarks,
//          ratings, ...): GET list/read, POST create, PUT create/update, DELETE remove; an
//          invitee's answer reaches the organizer's row of the appointment too
//   GET    /feeds/{e}/social, /feeds/{e}/activity         social wall and activity feed (event "feeds")
//   GET    /oauth/event_site/authorize                    app sign-in page (POST answers it)
//   GET    /oauth/event_site/{e}/authorize                event sign-in and sign-up page (POST)
//   GET    /login                                         new login page (event_oid; POST)
//   GET    /{ident}/confirm/{method}                      new login confirmation page (POST)
//   GET    /oauth/access_token                            code -> access token
//   GET    /oauth/user.json                               the signed-in user
//   GET    /oauth/logout                                  sign out
//   GET    /oauth/{e}/check.json                          credential check
//   POST   /client/v3/user/event_associations             associate the user with event_oid
//   POST   /client/v3/user/avatar                         profile photo (multipart)
//   GET    /events/{e}/attendees/{ident}/edit             attendee profile page (POST saves)
//   GET    /registrations/{e}/profile                     reg-code profile page (POST saves)
//   PUT    /api/e/{e}/chat/channels                       chat channel of two users
//   GET    /api/e/{e}/chat/subscriptions                  chat credentials and channels
//   PUT    /api/e/{e}/chat/block                          block / unblock
//   POST   /{short name}/guide                            online event guide call {table, method,
//                                                         params}: block_dm_channel, unblock_dm_channel
//   POST   /api/e/{e}/chat/publish                        carbon copy of a sent message
//   GET    /publish/{pub}/{sub}/0/{channel}/0/{message}   PubNub publish (the chat host, cc_chat)
//   GET    /v2/subscribe/{sub}/{channels}/0               PubNub subscribe (tt=0, then long poll)
//   GET    /v2/history/sub-key/{sub}/channel/{channel}    PubNub history (count, reverse, start, end)
//   GET    /v2/presence/sub-key/{sub}/channel/{ch}/leave  PubNub presence leave (and heartbeat)
//   POST   /notifications                                 push registration
//   GET    /notifications                                 a device's notifications (since)
//   DELETE /notifications/{device token}                  push unregistration
//   GET    /questions/events/{e}/periods/{session}        live Q&A state (its post_question_url:
//                                                         POST .../questions asks, answers 201)
//   GET    /{e}/questions                                 a moderator's page of a session's questions
//                                                         (session_oid; the token or its cookie)
//   GET    /supportcheck/{key}                            app version check
//   GET    /games/{e}                                     game settings (event game_settings_url)
//   POST   /games/{e}/players                             new or merged player (GET/PUT .../{uuid})
//   POST   /games/{e}/players/{uuid}/player_actions       a player's actions (progress and score)
//   GET    /games/{e}/leaderboard                         top players and the asking player
//   GET    /files/{path}                                  uploaded avatars and photos (HEAD too)
package com.pelnenix.bearing.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BackendStandIn {

    private static final String PASSWORD = "standin";
    private static BackendStandIn running;

    private final Store store;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    /**
     * Starts the stand-in on the configured port, serving the content of dataDir, after pointing
     * this JVM's trust store at the stand-in's certificate (before the app's first connection).
     * A stand-in already started by this class is stopped first.
     */
    public static synchronized BackendStandIn start(File dataDir) throws IOException {
        stop();
        File home = new File(System.getProperty("bearing.standin.home", System.getProperty("user.dir")));
        File keys = new File(home, "target/standin");
        File trustStore = new File(keys, "truststore.p12");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // HttpURLConnection keeps the socket factory it first made; give it the trusting one.
            HttpsURLConnection.setDefaultSSLSocketFactory(context(null, trustStore).getSocketFactory());
            running = new BackendStandIn(dataDir, new File(home, "src/main/assets/migrations"),
                    context(new File(keys, "server.p12"), null),
                    Integer.getInteger("bearing.standin.port", 8085));
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the stand-in's keys from " + keys, e);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Runs the stand-in until the process ends: java ... BackendStandIn <data dir>. */
    public static void main(String[] args) throws IOException, InterruptedException {
        start(new File(args.length > 0 ? args[0] : "."));
        // Its threads are daemons, so that tests end; here the process waits for them.
        Thread.currentThread().join();
    }

    private BackendStandIn(File dataDir, File schemaDir, SSLContext tls, int port) throws IOException {
        store = new Store(dataDir);
        server = bind(port);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        routes(new HubRoutes(store, new EventDatabase(store, schemaDir)), new AccountRoutes(store), new ServiceRoutes(store));
        server.createContext("/", http -> {
            Exchange ex = new Exchange(http);
            try {
                dispatch(ex);
            } catch (IOException | RuntimeException e) {
                ex.sendError(500, e + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
            } finally {
                http.close();
            }
        });
        server.start();
    }

    /**
     * Binds the port; while another process holds it (another test run on this machine), waits
     * for it for up to two minutes, since the app's URLs name this port and no other.
     */
    private static HttpsServer bind(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void routes(HubRoutes hub, AccountRoutes accounts, ServiceRoutes services) {
        String user = "/client/v3/user/events/([^/]+)/";
        route("GET", "/api/client/event_directory/[^/]+/directory", hub::directory);
        route("GET", "/client/v3/events/([^/]+)", hub::event);
        route("POST", "/client/v3/events/([^/]+)/check_access", hub::checkAccess);
        route("POST|PUT", "/client/v3/events/([^/]+)/respondents", hub::respondent);
        route("GET", "/e/([^/]+)/database\\.zip", hub::database);
        route("GET", "/e/([^/]+)/assets\\.zip", hub::assets);
        route("GET", "/e/([^/]+)/maps/([^/]+)/tiles\\.zip", hub::mapTiles);
        route("GET", "/e/([^/]+)/sync/([^/]+)\\.js", hub::rowCounts);
        route("GET", "/e/([^/]+)/([^/]+)/new_and_updated/([^/]+)\\.js", hub::changes);
        route("GET", "/e/([^/]+)/([^/]+)/deleted/([^/]+)\\.js", hub::deletions);
        route("GET", "/api/client/events/([^/]+)/theme", hub::theme);
        route("GET", "/attendee_directory/([^/]+)/sync", hub::attendees);
        route("GET", "/client/v3/user/event/([^/]+)/aggregate", hub::aggregate);
        route("POST", user + "scheduled_activities", hub::register);
        route("POST", user + "photos", hub::reservePhoto);
        route("PUT", user + "photos/([^/]+)/upload", hub::uploadPhoto);
        route("PUT", user + "photos/([^/]+)", hub::finishPhoto);
        route("GET", user + "photos/for_entity/[^/]+/([^/]+)", hub::gallery);
        route("POST", user + "shares/?", hub::share);
        route("GET|POST", user + "shares/([^/]+)/comments", hub::comments);
        route("POST", user + "contacts/share_contact/([^/]+)", hub::shareContact);
        route("GET", user + "contacts/(list_received/all|list_shared)", hub::contacts);
        route("PUT", user + "contacts/(accept|ignore)/([^/]+)", hub::answerShare);
        route("GET", user + "external_appointments/(?:([^/]+)/)?external_form", accounts::externalForm);
        route("POST", user + "external_appointments/form", accounts::externalFormPage);
        route("GET", user + "attendee_attachments", hub::attachments);
        route("POST", "/leads/([^/]+)", hub::lead);
        route("GET|POST|PUT|DELETE", user + "([^/]+)(?:/([^/]+)(?:/([^/]+)(?:/([^/]+))?)?)?", hub::userItems);
        route("GET", "/feeds/([^/]+)/(social|activity)", hub::feed);
        route("GET|POST", "/oauth/event_site/authorize", accounts::signIn);
        route("GET|POST", "/oauth/event_site/([^/]+)/authorize", accounts::signIn);
        route("GET|POST", "/login", accounts::signIn);
        route("GET|POST", "/([^/]+)/confirm/[^/]+", accounts::confirm);
        route("GET", "/oauth/access_token", accounts::accessToken);
        route("GET", "/oauth/user\\.json", accounts::user);
        route("GET", "/oauth/logout", accounts::logout);
        route("GET", "/oauth/([^/]+)/check\\.json", accounts::checkCredentials);
        route("POST", "/client/v3/user/event_associations", accounts::associate);
        route("POST", "/client/v3/user/avatar", accounts::avatar);
        route("GET|POST", "/events/([^/]+)/attendees/[^/]+/edit", accounts::profile);
        route("GET|POST", "/registrations/([^/]+)/profile", accounts::profile);
        route("PUT", "/api/e/([^/]+)/chat/channels", services::channel);
        route("GET", "/api/e/([^/]+)/chat/subscriptions", services::subscriptions);
        route("PUT", "/api/e/([^/]+)/chat/block", services::block);
        route("POST", "/([^/]+)/guide", services::guideCall);
        route("POST", "/api/e/([^/]+)/chat/publish", services::carbonCopy);
        route("GET", "/publish/([^/]+)/([^/]+)/0/([^/]+)/0/(.+)", services::pubnubPublish);
        route("GET", "/v2/subscribe/([^/]+)/([^/]+)/0", services::pubnubSubscribe);
        route("GET", "/v2/history/sub-key/([^/]+)/channel/([^/]+)", services::pubnubHistory);
        route("GET", "/v2/presence/sub-key/([^/]+)/channel/([^/]+)/(leave|heartbeat)", services::pubnubPresence);
        route("POST", "/notifications", services::subscribe);
        route("GET", "/notifications", services::notifications);
        route("DELETE", "/notifications/([^/]+)", services::unsubscribe);
        route("GET", "/questions/events/([^/]+)/periods/([^/]+)", services::liveQa);
        route("POST", "/questions/events/([^/]+)/periods/([^/]+)/questions", services::question);
        route("GET", "/([^/]+)/questions", services::moderation);
        route("GET", "/supportcheck/([^/]+)", services::versionCheck);
        route("GET", "/games/([^/]+)", services::gameSettings);
        route("POST", "/games/([^/]+)/players()", services::player);
        route("GET|PUT", "/games/([^/]+)/players/([^/]+)", services::player);
        route("POST", "/games/([^/]+)/players/([^/]+)/player_actions", services::playerActions);
        route("GET", "/games/([^/]+)/leaderboard", services::leaderboard);
        route("GET|HEAD", "/files/(.+)", services::file);
    }

    private void route(String methods, String path, Handler handler) {
        routes.add(new Route(Pattern.compile(methods), Pattern.compile(path), handler));
    }

    private void dispatch(Exchange ex) throws IOException {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(ex.path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.methods.matcher(ex.method).matches()) {
                    route.handler.handle(ex, matcher);
                    return;
                }
            }
        }
        ex.sendError(pathKnown ? 405 : 404, ex.method + " " + ex.path + " is not served");
    }

    private static SSLContext context(File keyStore, File trustStore) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = null;
        TrustManagerFactory trust = null;
        if (keyStore != null) {
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyStore), PASSWORD.toCharArray());
        }
        if (trustStore != null) {
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(trustStore));
        }
        context.init(keys == null ? null : keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private interface Handler {
        void handle(Exchange ex, Matcher matcher) throws IOException;
    }

    private static final class Route {
        final Pattern methods;
        final Pattern path;
        final Handler handler;

        Route(Pattern methods, Pattern path, Handler handler) {
            this.methods = methods;
            this.path = path;
            this.handler = handler;
        }
    }
}
