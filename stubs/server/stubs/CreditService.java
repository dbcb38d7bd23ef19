// Small working replacement for the credit score service (not the real one), under /creditapi/ (the
// app's REST setting with "mint" replaced by "credit"). It serves the score provider with its
// bands and tips, profile registrations checked against the credit files of the store, the
// knowledge challenge built from the questions each file holds (answers checked against them),
// report refresh jobs and the reports they produce, with the metaData links the client follows.
// Data: creditProvider, creditFiles, creditRegistrations in stubs/data/store.json; changes stay
// in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditService implements HttpHandler {

    static final String V1 = "/v1";
    static final int MAX_ATTEMPTS = 3;
    static final long QUIZ_SECONDS = 600;
    static final String[] SECTIONS = {"creditUsage", "paymentHistory", "ageOfCreditHistory", "totalAccounts",
            "creditInquiries", "derogatoryRemarks"};
    static final String[] SECTION_VALUES = {"creditUtilizationPercentage", "onTimePaymentsPercentage",
            "averageAgeOfCredit", "totalAccounts", "creditInquiries", "totalDerogatoryRemarks"};
    static final String[] PROFILE_FIELDS = {"firstName", "lastName", "addressLine1", "addressLine2", "zipcode",
            "city", "state", "dateOfBirth"};
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    private static final Pattern REG = Pattern.compile("/v1/creditprofileregistrations(?:/([^/]+)(/knowledgechallenge)?)?");
    private static final Pattern JOB = Pattern.compile("/v1/creditreportrefreshjobs/([^/]+)");
    private static final Pattern REPORTS = Pattern.compile("/v1/creditreports/(\\d+)");

    private final Store store;

    public CreditService(Store store) {
        this.store = store;
    }

    /** A reply: HTTP status and body (null for none). */
    static class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            String path = exchange.getRequestURI().getPath().substring("/creditapi".length());
            String method = exchange.getRequestMethod();
            Reply reply = store.with(root -> {
                AppServer.Who who = AppServer.who(root, call);
                if (who == null || who.dataSet == null) {
                    return new Reply(401, AppServer.error(AppServer.NOT_AUTHORIZED, "Not signed in"));
                }
                return route(root, who.userId(), method, path, call);
            });
            byte[] bytes = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(JsonObject root, long userId, String method, String path, AppServer.Call call) {
        JsonObject registration = registrationOf(root, userId);
        Matcher reg = REG.matcher(path);
        Matcher job = JOB.matcher(path);
        Matcher reports = REPORTS.matcher(path);
        if (path.equals(V1 + "/creditscoreproviders") && method.equals("GET")) {
            return new Reply(200, provider(root, registration));
        } else if (reg.matches()) {
            String id = reg.group(1);
            if (id == null) {
                return method.equals("POST") ? register(root, userId, null, call.json()) : notFound(method, path);
            }
            if (registration == null || !id.equals(registration.get("id").getAsString())) {
                return notFound(method, path);
            }
            if (reg.group(2) == null) {
                return method.equals("PUT") ? register(root, userId, registration, call.json())
                        : method.equals("GET") ? new Reply(200, registrationReply(root, registration, null)) : notFound(method, path);
            }
            return method.equals("GET") ? new Reply(200, challenge(root, registration))
                    : method.equals("POST") ? answer(root, registration, call.json()) : notFound(method, path);
        } else if (job.matches() && registration != null) {
            JsonObject current = registration.has("job") ? registration.getAsJsonObject("job") : null;
            if (current == null || !current.get("id").getAsString().equals(job.group(1))) {
                return notFound(method, path);
            }
            if (method.equals("PUT")) {
                JsonObject requested = call.json().getAsJsonObject("creditReportRequested");
                JsonElement provider = requested == null ? null : requested.getAsJsonObject("creditScoreProviderRef").get("id");
                if (provider != null && provider.getAsLong() != root.getAsJsonObject("creditProvider").get("id").getAsLong()) {
                    return new Reply(400, AppServer.error("UnknownProviderException", "No such credit score provider"));
                }
                current = startJob(root, registration, current.get("id").getAsString());
            } else if (!method.equals("GET")) {
                return notFound(method, path);
            }
            return new Reply(200, jobReply(root, current));
        } else if (reports.matches() && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject report : AppServer.owned(root, "creditReports", userId)) {
                if (report.getAsJsonObject("creditScoreProviderRef").get("id").getAsString().equals(reports.group(1))) {
                    JsonObject item = report.deepCopy();
                    item.remove("userId");
                    list.add(item);
                }
            }
            // One entry per provider, its reports under the key the client's CreditDao reads.
            JsonObject vendor = new JsonObject();
            vendor.add("creditScoreProviderRef", root.getAsJsonObject("creditProvider").deepCopy());
            vendor.getAsJsonObject("creditScoreProviderRef").remove("sections");
            vendor.add("creditReportList", list);
            JsonArray vendors = new JsonArray();
            vendors.add(vendor);
            JsonObject body = new JsonObject();
            body.add("vendorReports", vendors);
            return new Reply(200, body);
        }
        return notFound(method, path);
    }

    private static Reply notFound(String method, String path) {
        return new Reply(404, AppServer.error("NoSuchEndpointException", "No such endpoint: " + method + " /creditapi" + path));
    }

    // GET creditscoreproviders: the provider, each section's bands, and where the user goes next.
    private static JsonObject provider(JsonObject root, JsonObject registration) {
        JsonObject provider = root.getAsJsonObject("creditProvider");
        JsonObject reply = new JsonObject();
        reply.add("id", provider.get("id"));
        reply.add("name", provider.get("name"));
        for (String section : provider.getAsJsonObject("sections").keySet()) {
            JsonObject bands = new JsonObject();
            bands.add("bands", provider.getAsJsonObject("sections").get(section).deepCopy());
            reply.add(section, bands);
        }
        JsonArray links = new JsonArray();
        if (registration != null) {
            links.add(link("getCreditProfileRegistration", regPath(registration), "GET"));
        } else {
            links.add(link("registerUserForVendor", V1 + "/creditprofileregistrations", "POST"));
        }
        reply.add("metaData", metaData(links));
        return reply;
    }

    // POST (registration null) or PUT a profile registration: checked against the credit files.
    private Reply register(JsonObject root, long userId, JsonObject registration, JsonObject info) {
        for (String field : new String[] {"firstName", "lastName", "addressLine1", "city", "state", "zipcode", "dateOfBirth", "ssn"}) {
            if (text(info, field).isEmpty()) {
                return refused("Please fill in " + field);
            }
        }
        LocalDate born;
        try {
            born = LocalDate.parse(text(info, "dateOfBirth"), BIRTH);
        } catch (DateTimeParseException e) {
            return refused("Enter the date of birth as MM-DD-YYYY");
        }
        if (Period.between(born, LocalDate.now()).getYears() < 18) {
            return refused("You must be 18 or older to get your credit score");
        }
        String ssn = text(info, "ssn").replaceAll("[^0-9]", "");
        JsonObject file = null;
        for (JsonObject candidate : AppServer.rows(root, "creditFiles")) {
            if (candidate.get("ssn").getAsString().equals(ssn)
                    && candidate.get("lastName").getAsString().equalsIgnoreCase(text(info, "lastName"))
                    && candidate.get("dateOfBirth").getAsString().equals(text(info, "dateOfBirth"))) {
                file = candidate;
            }
        }
        if (file == null) {
            return refused("We could not find a credit file with these details");
        }
        if (registration == null) {
            registration = new JsonObject();
            registration.addProperty("id", "reg-" + UUID.randomUUID().toString().substring(0, 8));
            registration.addProperty("userId", userId);
            if (!root.has("creditRegistrations")) {
                root.add("creditRegistrations", new JsonArray());
            }
            root.getAsJsonArray("creditRegistrations").add(registration);
        }
        for (String field : PROFILE_FIELDS) {
            registration.addProperty(field, text(info, field));
        }
        registration.addProperty("ssn", ssn);
        registration.remove("quiz");
        registration.addProperty("attempts", 0);
        String status = "USER_DATA_PERSISTED";
        String message = null;
        for (JsonObject other : AppServer.rows(root, "creditRegistrations")) {
            if (other != registration && ssn.equals(AppServer.string(other, "ssn"))) {
                status = "USER_CREDENTIALS_COLLISION";
                message = "These details are already registered to another account";
            }
        }
        registration.addProperty("status", status);
        return new Reply(200, registrationReply(root, registration, message));
    }

    private static Reply refused(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(400, body);
    }

    // GET …/knowledgechallenge: a new quiz from the questions of the user's credit file.
    private JsonObject challenge(JsonObject root, JsonObject registration) {
        String status = registration.get("status").getAsString();
        if (!status.equals("USER_DATA_PERSISTED") && !status.equals("CHALLENGE_QUESTIONS_RECEIVED")
                && !status.equals("CHALLENGE_VALIDATION_FAILED")) {
            return registrationReply(root, registration, message(status));
        }
        JsonObject file = fileOf(root, registration);
        JsonObject quiz = new JsonObject();
        quiz.addProperty("quizId", UUID.randomUUID().toString());
        quiz.addProperty("expires", System.currentTimeMillis() + QUIZ_SECONDS * 1000);
        registration.add("quiz", quiz);
        registration.addProperty("status", "CHALLENGE_QUESTIONS_RECEIVED");
        JsonObject reply = registrationReply(root, registration, null);
        reply.add("quizId", quiz.get("quizId"));
        JsonArray questions = new JsonArray();
        for (JsonObject question : AppServer.rows(file, "questions")) {
            JsonObject item = new JsonObject();
            item.add("questionId", question.get("questionId"));
            item.add("questionText", question.get("questionText"));
            JsonArray options = new JsonArray();
            JsonArray texts = question.getAsJsonArray("options");
            for (int i = 0; i < texts.size(); i++) {
                JsonObject option = new JsonObject();
                option.addProperty("answerId", answerId(question, i));
                option.add("answerText", texts.get(i));
                options.add(option);
            }
            JsonObject wrapper = new JsonObject();
            wrapper.add("option", options);
            item.add("options", wrapper);
            questions.add(item);
        }
        reply.add("questions", questions);
        return reply;
    }

    private static int answerId(JsonObject question, int index) {
        return question.get("questionId").getAsInt() * 10 + index + 1;
    }

    // POST …/knowledgechallenge: every question of the file answered right completes the
    // registration and starts the first report; wrong answers count towards a lockout; an unknown
    // or old quiz is gone (410).
    private Reply answer(JsonObject root, JsonObject registration, JsonObject body) {
        JsonObject quiz = registration.has("quiz") ? registration.getAsJsonObject("quiz") : null;
        if (quiz == null || !quiz.get("quizId").getAsString().equals(text(body, "quizId"))
                || quiz.get("expires").getAsLong() < System.currentTimeMillis()) {
            registration.remove("quiz");
            return new Reply(410, null);
        }
        boolean right = true;
        for (JsonObject question : AppServer.rows(fileOf(root, registration), "questions")) {
            boolean answered = false;
            for (JsonElement element : body.has("answers") ? body.getAsJsonArray("answers") : new JsonArray()) {
                JsonObject given = element.getAsJsonObject();
                if (given.get("questionId").getAsInt() == question.get("questionId").getAsInt()) {
                    answered = given.get("answerId").getAsInt() == answerId(question, question.get("answer").getAsInt());
                }
            }
            right &= answered;
        }
        String message = null;
        if (right) {
            registration.remove("quiz");
            registration.addProperty("status", "CHALLENGE_VALIDATION_RECEIVED");
            JsonObject reply = registrationReply(root, registration, null);
            registration.addProperty("status", "REGISTRATION_COMPLETED");
            startJob(root, registration, null);
            return new Reply(200, reply);
        }
        int attempts = registration.get("attempts").getAsInt() + 1;
        registration.addProperty("attempts", attempts);
        if (attempts >= MAX_ATTEMPTS) {
            registration.remove("quiz");
            registration.addProperty("status", "CHALLENGE_QUESTIONS_LOCK_OUT");
        } else {
            registration.addProperty("status", "CHALLENGE_VALIDATION_FAILED");
            message = "Some answers do not match your credit file. Please check them and try again.";
        }
        return new Reply(200, registrationReply(root, registration, message != null ? message : message("CHALLENGE_QUESTIONS_LOCK_OUT")));
    }

    private static String message(String status) {
        switch (status) {
            case "REGISTRATION_COMPLETED":
                return "Your credit score registration is complete";
            case "CHALLENGE_QUESTIONS_LOCK_OUT":
                return "For your security, credit score sign-up is locked. Please try again later.";
            case "USER_CREDENTIALS_COLLISION":
                return "These details are already registered to another account";
            default:
                return null;
        }
    }

    /** The registration as the client reads it: status, message, its links and the profile. */
    private static JsonObject registrationReply(JsonObject root, JsonObject registration, String message) {
        String status = registration.get("status").getAsString();
        JsonObject reply = new JsonObject();
        reply.add("id", registration.get("id"));
        JsonObject state = new JsonObject();
        state.addProperty("status", status);
        state.addProperty("message", message != null ? message : message(status) != null ? message(status) : status);
        reply.add("creditRegistrationStatus", state);
        String self = regPath(registration);
        JsonArray links = new JsonArray();
        links.add(link("self", self, "GET"));
        links.add(link("getStatus", self, "GET"));
        links.add(link("updateCreditProfileRegistration", self, "PUT"));
        links.add(link("getCreditProfileRegistration", self, "GET"));
        if (!status.equals("REGISTRATION_COMPLETED")) {
            links.add(link("waitingOnKnowledgeChallengeQuestions", self + "/knowledgechallenge", "GET"));
            links.add(link("getKnowledgeChallengeQuestions", self + "/knowledgechallenge", "GET"));
            links.add(link("validateKnowledgeChallengeAnswers", self + "/knowledgechallenge", "POST"));
        } else {
            if (!registration.has("job")) {
                startJob(root, registration, null);
            }
            links.add(link("getCreditReportStatus", jobPath(registration.getAsJsonObject("job")), "GET"));
        }
        reply.add("metaData", metaData(links));
        JsonObject profile = new JsonObject();
        for (String field : PROFILE_FIELDS) {
            profile.addProperty(field, text(registration, field));
        }
        reply.add("CreditProfileRegistration", profile);
        return reply;
    }

    /**
     * A report refresh job for a completed registration: it pulls the credit file at once. A file
     * with reportErrors left fails that many pulls (the bureau could not be reached); otherwise
     * the pull stores a new report for the user, replacing the one of the same day.
     */
    private static JsonObject startJob(JsonObject root, JsonObject registration, String id) {
        JsonObject file = fileOf(root, registration);
        JsonObject job = new JsonObject();
        job.addProperty("id", id != null ? id : "job-" + UUID.randomUUID().toString().substring(0, 8));
        int errors = file.get("reportErrors").getAsInt();
        if (errors > 0) {
            file.addProperty("reportErrors", errors - 1);
            job.addProperty("status", "CREDIT_REPORT_ERROR");
            job.addProperty("message", "We could not get your credit report from the bureau");
        } else {
            job.addProperty("status", "CREDIT_REPORT_RECEIVED");
            storeReport(root, registration.get("userId").getAsLong(), file);
        }
        registration.add("job", job);
        return job;
    }

    private static void storeReport(JsonObject root, long userId, JsonObject file) {
        JsonObject provider = root.getAsJsonObject("creditProvider");
        JsonObject sections = provider.getAsJsonObject("sections");
        JsonObject source = file.getAsJsonObject("report");
        LocalDate today = LocalDate.now();
        JsonObject report = new JsonObject();
        report.addProperty("userId", userId);
        report.addProperty("id", "rpt-" + userId + "-" + today);
        JsonObject ref = new JsonObject();
        ref.add("id", provider.get("id"));
        report.add("creditScoreProviderRef", ref);
        int score = source.get("creditScore").getAsInt();
        report.addProperty("creditScore", score);
        report.addProperty("bandReference", band(provider, sections.getAsJsonArray("score"), score));
        report.addProperty("refreshDate", today.toString());
        report.addProperty("nextRefreshDate", today.plusMonths(1).toString());
        JsonObject aggregates = new JsonObject();
        for (int i = 0; i < SECTIONS.length; i++) {
            JsonObject section = source.getAsJsonObject(SECTIONS[i]).deepCopy();
            section.addProperty("bandReference", band(provider, sections.getAsJsonArray(SECTIONS[i]),
                    section.get(SECTION_VALUES[i]).getAsInt()));
            aggregates.add(SECTIONS[i], section);
        }
        report.add("aggregates", aggregates);
        JsonArray reports = root.has("creditReports") ? root.getAsJsonArray("creditReports") : new JsonArray();
        for (int i = reports.size() - 1; i >= 0; i--) {
            JsonObject old = reports.get(i).getAsJsonObject();
            if (old.get("id").equals(report.get("id"))) {
                reports.remove(i);
            }
        }
        reports.add(report);
        root.add("creditReports", reports);
    }

    /** The reference of the band that holds the value. */
    private static String band(JsonObject provider, JsonArray bands, int value) {
        JsonObject found = bands.get(bands.size() - 1).getAsJsonObject();
        for (JsonElement element : bands) {
            JsonObject band = element.getAsJsonObject();
            if (value >= band.get("startValue").getAsInt() && value <= band.get("endValue").getAsInt()) {
                found = band;
                break;
            }
        }
        return V1 + "/creditscoreproviders/" + provider.get("id").getAsString() + "/bands/" + found.get("id").getAsString();
    }

    private static JsonObject jobReply(JsonObject root, JsonObject job) {
        JsonObject reply = new JsonObject();
        reply.add("id", job.get("id"));
        JsonObject status = new JsonObject();
        status.add("status", job.get("status"));
        if (job.has("message")) {
            status.add("message", job.get("message"));
        }
        reply.add("refreshStatus", status);
        JsonArray links = new JsonArray();
        links.add(link("getCreditReportStatus", jobPath(job), "GET"));
        links.add(link("updateCreditReport", jobPath(job), "PUT"));
        links.add(link("getCreditReport", V1 + "/creditreports/" + root.getAsJsonObject("creditProvider").get("id").getAsString(), "GET"));
        reply.add("metaData", metaData(links));
        return reply;
    }

    private static JsonObject registrationOf(JsonObject root, long userId) {
        JsonObject found = null;
        for (JsonObject registration : AppServer.owned(root, "creditRegistrations", userId)) {
            found = registration;
        }
        return found;
    }

    private static JsonObject fileOf(JsonObject root, JsonObject registration) {
        for (JsonObject file : AppServer.rows(root, "creditFiles")) {
            if (file.get("ssn").getAsString().equals(registration.get("ssn").getAsString())) {
                return file;
            }
        }
        throw new IllegalStateException("No credit file for registration " + registration.get("id"));
    }

    private static String regPath(JsonObject registration) {
        return V1 + "/creditprofileregistrations/" + registration.get("id").getAsString();
    }

    private static String jobPath(JsonObject job) {
        return V1 + "/creditreportrefreshjobs/" + job.get("id").getAsString();
    }

    private static JsonObject link(String rel, String href, String method) {
        JsonObject link = new JsonObject();
        link.addProperty("rel", rel);
        link.addProperty("href", href);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("method", method);
        link.add("otherAttributes", attributes);
        return link;
    }

    private static JsonObject metaData(JsonArray links) {
        JsonObject metaData = new JsonObject();
        metaData.add("link", links);
        return metaData;
    }

    private static String text(JsonObject object, String name) {
        String value = AppServer.string(object, name);
        return value == null ? "" : value.trim();
    }
}
