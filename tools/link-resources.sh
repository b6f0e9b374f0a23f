#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR in target/aar (copied there by dependency:copy-dependencies), puts its classes in
# target/classes (Robolectric's test-only AARs in target/test-classes), and links src/main/res with
# the AARs' res through Debian's aapt into target/resources.ap_, which Robolectric reads.
# The libraries' R classes land in target/gen-r; the app's own R.java stays in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen-r" "$T/shim"
mkdir -p "$T/aar-x" "$T/gen-r" "$T/classes" "$T/test-classes" "$T/shim/res/values"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    dest="$T/classes"
    case "$name" in monitor-*|espresso-idling-resource-*) dest="$T/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt2-only <id name="x"/> becomes <item type="id" name="x"/> for Debian's aapt.
        find "$dir/res" -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# core 1.8 declares android:lStar (API 31), which the API 29 framework lacks: a shim answers it.
cat > "$T/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$T/shim/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -I "$FRAMEWORK" \
    -F "$T/shim.apk" 2>/dev/null

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -I "$T/shim.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/gen-r" -F "$T/resources.ap_" 2>&1 | { grep -v 'ResourceType' || true; }
rm -f "$T/gen-r/org/draberio/ofis/R.java"
