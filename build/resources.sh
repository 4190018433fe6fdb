#!/usr/bin/env bash
# Build step for Android resources (run by Maven in generate-sources):
# puts the unpacked AARs' classes on the class paths, compiles the app's res/ with theirs through
# Debian's aapt into R classes and the resources apk that Robolectric loads, and makes the TLS key
# and hosts file that point the service's name at the stand-in of stubs/.
set -euo pipefail
base=$1 target=$2
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*/*.aar; do rm -rf "${aar%.aar}"; unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in "$aars"/main/*/classes.jar; do unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1; done
for jar in "$aars"/test/*/classes.jar; do unzip -qo "$jar" -d "$target/test-classes" -x 'META-INF/*' >/dev/null 2>&1; done

res_args=() packages=()
for dir in "$aars"/main/*/; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # Debian's aapt rejects <id name="x"/>; the same resource as an item compiles.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  res_args+=(-S "$dir/res")
done

aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --auto-add-overlay -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.solrara.cloud
PROPS

tls=$target/stub-tls
mkdir -p "$tls"
echo "127.0.0.1 localhost app.service.example" > "$tls/hosts"
[ -f "$tls/service.p12" ] || keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=app.service.example -ext SAN=dns:app.service.example -storetype PKCS12 \
  -keystore "$tls/service.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
