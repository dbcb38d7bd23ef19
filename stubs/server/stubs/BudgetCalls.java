// Part of the small working replacement for the app's own server (not the real one): the
// MintBudgetService calls of mobileBundledService.xevent. They change the budgets of the store, so
// the next mobileData.xevent (AppServer.addBudgets) returns them.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

class BudgetCalls {

    /** MintBudgetService/createOrUpdateBudget and /deleteBudget for the request's data set. */
    static JsonElement call(JsonObject root, AppServer.Who who, String task, JsonObject args) {
        switch (task) {
            case "createOrUpdateBudget":
                return save(root, who, args.has("dto") ? args.getAsJsonObject("dto") : new JsonObject());
            case "deleteBudget":
                JsonObject category = args.has("category") ? args.getAsJsonObject("category") : new JsonObject();
                return delete(root, who.userId(), category.has("id") ? category.get("id").getAsLong() : -1);
            default:
                throw new AppServer.Refusal("UnsupportedServiceException", "No such service call: MintBudgetService_" + task);
        }
    }

    // dto {type, rollover, budgetAmount, category, totalAmount, paymentDate, period, budgetDate}:
    // the budget of that category is replaced, or a new one is added.
    private static JsonElement save(JsonObject root, AppServer.Who who, JsonObject dto) {
        long categoryId = dto.has("category") ? dto.get("category").getAsLong() : -1;
        if (categoryId != 0 && AppServer.visibleCategory(root, who, categoryId) == null) {
            throw new AppServer.Refusal("CategoryNotFoundException", "No category " + categoryId);
        }
        if (!dto.has("budgetAmount") || dto.get("budgetAmount").getAsBigDecimal().signum() < 0) {
            throw new AppServer.Refusal("InvalidBudgetException", "A budget needs an amount of 0 or more");
        }
        JsonObject budget = find(root, who.userId(), categoryId);
        if (budget == null) {
            long nextId = 3000;
            for (JsonObject row : AppServer.rows(root, "budgets")) {
                nextId = Math.max(nextId, row.get("id").getAsLong() + 1);
            }
            budget = new JsonObject();
            budget.addProperty("id", nextId);
            budget.addProperty("userId", who.userId());
            budget.addProperty("categoryId", categoryId);
            if (!root.has("budgets")) {
                root.add("budgets", new JsonArray());
            }
            root.getAsJsonArray("budgets").add(budget);
        }
        budget.add("budgetAmount", dto.get("budgetAmount"));
        String type = dto.has("type") && !dto.get("type").isJsonNull() ? dto.get("type").getAsString() : "monthly";
        budget.addProperty("type", type.equals("monthly") ? "M" : type.equals("oneTimeBudget") ? "O" : "A");
        budget.addProperty("period", dto.has("period") ? dto.get("period").getAsInt() : 0);
        budget.addProperty("rollover", dto.has("rollover") && dto.get("rollover").getAsBoolean());
        JsonObject reply = budget.deepCopy();
        reply.remove("userId");
        return reply;
    }

    private static JsonElement delete(JsonObject root, long userId, long categoryId) {
        JsonObject budget = find(root, userId, categoryId);
        if (budget == null) {
            throw new AppServer.Refusal("BudgetNotFoundException", "No budget for category " + categoryId);
        }
        for (Iterator<JsonElement> it = root.getAsJsonArray("budgets").iterator(); it.hasNext();) {
            if (it.next() == budget) {
                it.remove();
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("deleted", categoryId);
        return reply;
    }

    private static JsonObject find(JsonObject root, long userId, long categoryId) {
        for (JsonObject budget : AppServer.owned(root, "budgets", userId)) {
            if (budget.get("categoryId").getAsLong() == categoryId) {
                return budget;
            }
        }
        return null;
    }
}
