#!/bin/sh
# Build step run by Maven (generate-resources): puts each AAR's classes and an R class built from
# its R.txt into target/classes, then packages the app's resources with Debian's aapt.
set -e
out=target/classes; gen=target/aar-r; n=0
mkdir -p "$out" "$gen"
for a in target/aar/*.aar; do
    [ -e "$a" ] || continue
    name=$(basename "$a" .aar); tmp=target/aar-x/$name
    rm -rf "$tmp"; mkdir -p "$tmp" "$gen/$name"
    unzip -qo "$a" classes.jar R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$out" -x 'META-INF/*'
    [ -s "$tmp/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    # Every entry gets its own id (0x7e......): androidx uses them as View tag keys.
    awk -v pkg="$pkg" -v n="$n" '
        { t = $2; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); ty = "int[]" } else { v = sprintf("0x%x", 2113929216 + n++); ty = "int" }
          if ($1 != "int[]" && t == "styleable") v = 0
          body[t] = body[t] "    public static " ty " " $3 " = " v ";\n" }
        END { print "package " pkg ";\npublic final class R {"
              for (t in body) print "  public static final class " t " {\n" body[t] "  }"
              print "}"; print n > "/dev/stderr" }' "$tmp/R.txt" > "$gen/$name/R.java" 2> "$tmp/n"
    n=$(cat "$tmp/n")
    javac -nowarn -d "$out" "$gen/$name/R.java"
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
