#!/usr/bin/env bash
# Build step for the stub server: makes its key pair, with every name in stubs/hosts as a subject
# alternative name, and the trust store that the test JVM is given. Usage: stubs/tls.sh OUTDIR
set -eu
out=$1
mkdir -p "$out"
if [ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt stubs/hosts ]; then exit 0; fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/stub.cer"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass stubserver -keypass stubserver
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass stubserver -file "$out/stub.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass stubtrust
