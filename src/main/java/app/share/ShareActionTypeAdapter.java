/*
 * Reads SharingData from JSON for Gson, using the same handler names as the XML action-sheet
 * parser. read loads the whole value as a JsonObject, walks its items array, and for each item
 * applies only the first entry of its actions array. FACTORY registers the adapter for SharingData
 * and its subtypes.
 */
package app.share;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class ShareActionTypeAdapter extends TypeAdapter<SharingData> {

  private final Gson gson;
  private final TypeToken<SharingData> typeToken;

  public ShareActionTypeAdapter(
    Gson gson, TypeToken<SharingData> typeToken) {
    this.gson = gson;
    this.typeToken = typeToken;
  }

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public TypeAdapter create(
        Gson gson,
        TypeToken typeToken
    ) {
      // Returning null tells Gson this factory does not handle the type, so it keeps searching;
      // subtypes still get this adapter, which always builds a plain SharingData.
      if (!SharingData.class.isAssignableFrom(typeToken.getRawType()))
        return null;
      return new ShareActionTypeAdapter(gson, typeToken);
    }
  };

  public void writeShareItem(
    JsonWriter out,
    SharingData shareData
  ) {

  }

  @Override
  public SharingData read(JsonReader in) throws IOException {
    // A JSON null is consumed and read as null rather than as an empty SharingData.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    SharingData shareData = new SharingData();
    JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(in);
    // Without an items key the result is an empty SharingData, not null.
    if (jsonObject == null || !jsonObject.has("items")) return shareData;
    JsonArray jsonArray = jsonObject.getAsJsonArray("items");
    if (jsonArray != null) {
      for (JsonElement jsonElement : jsonArray) {
        // getAsJsonObject throws IllegalStateException if an item is not a JSON object.
        JsonObject jsonItemObject = jsonElement.getAsJsonObject();
        JsonArray actionJsonArray = jsonItemObject.has("actions") ? jsonItemObject.getAsJsonArray("actions") : null;
        // Only the first action counts: for actions [{handler htmlShare, body x}, {handler
        // defaultShare}], only the HTML body x is set.
        JsonObject actionJsonObject = actionJsonArray != null && actionJsonArray.size() > 0 ?
            actionJsonArray.get(0).getAsJsonObject() :
            null;
        String handler = actionJsonObject != null ? StringUtils.getString(actionJsonObject, "handler") : null;
        // Calling equals on the literal keeps a null handler from throwing; unknown handlers are
        // skipped.
        if ("defaultShare".equals(handler)) {
          shareData.setShareBody(StringUtils.getString(actionJsonObject, "body"));
          shareData.setShareUrl(StringUtils.getString(actionJsonObject, "url"));
        }
        else if ("htmlShare".equals(handler)) {
          shareData.setHtmlBody(StringUtils.getString(actionJsonObject, "body"));
        }
      }
    }
    return shareData;
  }

  @Override public void write(
      JsonWriter out,
      SharingData value
  ) {
    writeShareItem(out, value);
  }
}
