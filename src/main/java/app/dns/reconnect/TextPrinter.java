/*
 * Renders a ProtoMessage as indented text by reflection. appendMessage finds the field getters and
 * decides which fields are present. It passes each present field to appendField, which writes a
 * "name: value" line or a braced block and recurses into nested messages two spaces deeper. Lists
 * and maps expand to one entry per element, and unknown fields print under their field number.
 */
package app.dns.reconnect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class TextPrinter {
  /**
   * Shared run of 80 spaces, so appendIndent can copy whole chunks instead of appending one
   * character at a time.
   */
  public static final char[] SPACES = new char[80];

  static {
    Arrays.fill(SPACES, ' ');
  }

  public static void appendField(StringBuilder sb, int indent, String name, Object value) {
    // A repeated field prints one line per element, all under the same name; an empty list prints
    // nothing.
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        appendField(sb, indent, name, item);
      }
    } else if (value instanceof Map) {
      // Each map entry recurses as a Map.Entry and prints as a key/value block.
      for (Object entry : ((Map<?, ?>) value).entrySet()) {
        appendField(sb, indent, name, entry);
      }
    } else {
      sb.append('\n');
      appendIndent(indent, sb);
      // An empty name is left as is, because charAt(0) would throw on it.
      if (!name.isEmpty()) {
        // Converts the camel-case name to snake case.
        StringBuilder out = new StringBuilder();
        out.append(Character.toLowerCase(name.charAt(0)));
        for (int i = 1; i < name.length(); ++i) {
          char ch = name.charAt(i);
          // For example, fooBarId becomes foo_bar_id; a leading capital is only lowercased and
          // gets no underscore.
          if (Character.isUpperCase(ch)) {
            out.append("_");
          }
          out.append(Character.toLowerCase(ch));
        }
        name = out.toString();
      }
      sb.append(name);
      if (value instanceof String) {
        sb.append(": \"");
        // A String is encoded with TextEncoding.CHARSET so that it is escaped exactly like a
        // ByteSequence value.
        sb.append(TextEscaper.escapeBytes(new ByteSequence(((String) value).getBytes(TextEncoding.CHARSET))));
        sb.append('\"');
      } else if (value instanceof ByteSequence) {
        sb.append(": \"");
        sb.append(TextEscaper.escapeBytes((ByteSequence) value));
        sb.append('\"');
      } else if (value instanceof ProtoMessage) {
        sb.append(" {");
        // Nested fields print two spaces deeper, and the closing brace returns to the outer
        // indent.
        appendMessage((ProtoMessage) value, sb, indent + 2);
        sb.append("\n");
        appendIndent(indent, sb);
        sb.append("}");
      } else if (value instanceof Map.Entry) {
        sb.append(" {");
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
        appendField(sb, indent + 2, "key", entry.getKey());
        appendField(sb, indent + 2, "value", entry.getValue());
        sb.append("\n");
        appendIndent(indent, sb);
        sb.append("}");
      } else {
        sb.append(": ").append(value);
      }
    }
  }

  public static void appendIndent(int indent, StringBuilder sb) {
    while (indent > 0) {
      // Appends at most 80 spaces per pass, so an indent of 170 takes three passes of 80, 80 and
      // 10. A zero or negative indent appends nothing.
      int amount = (indent > SPACES.length) ? SPACES.length : indent;
      sb.append(SPACES, 0, amount);
      indent -= amount;
    }
  }

  public static void appendMessage(ProtoMessage message, StringBuilder sb, int indent) {
    Set<String> interestingMethods = new HashSet<>();
    Map<String, Method> hasMethods = new HashMap<>();
    // TreeMap keeps getters sorted by name, so fields print in alphabetical order of their getter
    // rather than in declaration order.
    Map<String, Method> getters = new TreeMap<>();
    Method[] declaredMethods = message.getClass().getDeclaredMethods();
    // Only instance methods with names of at least three characters count. Any set method marks a
    // field as settable, and public no-argument has and get methods are collected as presence
    // checks and getters.
    for (Method method : declaredMethods) {
      if (!Modifier.isStatic(method.getModifiers())
          && method.getName().length() >= 3) {
        if (method.getName().startsWith("set")) {
          interestingMethods.add(method.getName());
        } else if (Modifier.isPublic(method.getModifiers())
            && method.getParameterTypes().length == 0) {
          if (method.getName().startsWith("has")) {
            hasMethods.put(method.getName(), method);
          } else if (method.getName().startsWith("get")) {
            getters.put(method.getName(), method);
          }
        }
      }
    }
    for (Map.Entry<String, Method> entry : getters.entrySet()) {
      final String suffix = entry.getKey().substring(3);
      // A getter such as getTagsList that returns a List prints as field tags. OrBuilderList views
      // and a bare getList are excluded.
      if (suffix.endsWith("List") && !suffix.endsWith("OrBuilderList") && !suffix.equals("List")) {
        Method getter = entry.getValue();
        if (getter != null && getter.getReturnType().equals(List.class)) {
          appendField(sb, indent, suffix.substring(0, suffix.length() - 4),
              ProtoMessage.invokeMethod(getter, message));
          continue;
        }
      }
      // A getter such as getLabelsMap that returns a public, non-deprecated Map prints as field
      // labels.
      if (suffix.endsWith("Map") && !suffix.equals("Map")) {
        Method getter = entry.getValue();
        if (getter != null
            && getter.getReturnType().equals(Map.class)
            && !getter.isAnnotationPresent(Deprecated.class)
            && Modifier.isPublic(getter.getModifiers())) {
          appendField(sb, indent, suffix.substring(0, suffix.length() - 3),
              ProtoMessage.invokeMethod(getter, message));
          continue;
        }
      }
      // Any other getter prints only when a matching set method exists.
      if (interestingMethods.contains("set" + suffix)) {
        // getNameBytes is skipped when getName also exists, so a string field is not printed
        // twice.
        if (suffix.endsWith("Bytes") && getters.containsKey("get" + suffix.substring(0, suffix.length() - 5))) {
          continue;
        }
        Method getter = entry.getValue();
        Method hasValueGetter = hasMethods.get("has" + suffix);
        if (getter != null) {
          Object value = ProtoMessage.invokeMethod(getter, message);
          boolean shouldAppend = true;
          if (hasValueGetter == null) {
            // Single field, no 'has' method: skip default values.
            if (value instanceof Boolean) {
              shouldAppend = (boolean) value;
            } else if (value instanceof Integer) {
              shouldAppend = (int) value != 0;
            } else if (value instanceof Float) {
              // Raw bits are compared, so -0.0 counts as set while +0.0 is skipped.
              shouldAppend = Float.floatToRawIntBits((float) value) != 0;
            } else if (value instanceof Double) {
              shouldAppend = Double.doubleToRawLongBits((double) value) != 0;
            } else if (value instanceof String) {
              shouldAppend = !value.equals("");
            } else if (value instanceof ByteSequence) {
              shouldAppend = !value.equals(ByteSequence.EMPTY);
            } else if (value instanceof ProtoMessage) {
              // A nested message that is the same object as its default instance, fetched with
              // code 6, counts as unset.
              shouldAppend = (value != ((ProtoMessage) value).dynamicMethod(6));
            } else if (value instanceof Enum) {
              shouldAppend = ((Enum<?>) value).ordinal() != 0;
            }
          } else {
            // When a has method exists, presence comes from it, and even a default value prints if
            // has returns true.
            shouldAppend = (boolean) ProtoMessage.invokeMethod(hasValueGetter, message);
          }
          if (shouldAppend) {
            appendField(sb, indent, suffix, value);
          }
        }
      }
    }
    UnknownFields unknownFields = message.unknownFields;
    if (unknownFields != null) {
      // Only the first count entries of the parallel tags and values arrays are read.
      for (int i = 0; i < unknownFields.count; ++i) {
        int tag = unknownFields.tags[i];
        // The field number is the tag without its three wire-type bits.
        String fieldName = String.valueOf(tag >>> 3);
        // For example, tag 26 prints under the name 3; digits contain no capitals, so the
        // snake-case step leaves the name unchanged.
        appendField(sb, indent, fieldName, unknownFields.values[i]);
      }
    }
  }
}
