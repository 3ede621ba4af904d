#!/bin/sh
# Makes what the stand-in for Amazon S3 and Cognito Identity (cloud services, stubs/s3/server.js) and
# the JVM running the app need: a test CA, the server's key and certificate (signed by the CA), a
# PKCS12 trust store holding the CA (password "changeit") and a hosts file sending the services'
# names to 127.0.0.1. Usage: make-tls.sh <outdir>. Skips the work when the files already exist.
set -e

out=${1:?usage: make-tls.sh <outdir>}
mkdir -p "$out"
cd "$out"

if [ -f ca.crt ] && [ -f server.key ] && [ -f server.crt ] && [ -f truststore.p12 ] && [ -f hosts ]; then
    exit 0
fi
rm -f ca.key ca.crt ca.srl server.key server.csr server.crt server.ext truststore.p12 hosts

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout ca.key -out ca.crt \
    -subj "/CN=Dorvimex test CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -sha256 -keyout server.key -out server.csr \
    -subj "/CN=s3.amazonaws.com" 2>/dev/null
cat > server.ext <<EOF
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=DNS:s3.amazonaws.com,DNS:*.s3.amazonaws.com,DNS:cognito-identity.eu-west-1.amazonaws.com,DNS:*.ddns.net,DNS:localhost,IP:127.0.0.1
EOF
openssl x509 -req -sha256 -days 3650 -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial \
    -extfile server.ext -out server.crt 2>/dev/null

keytool -importcert -noprompt -alias dorvimex-test-ca -file ca.crt -storetype PKCS12 \
    -keystore truststore.p12 -storepass changeit >/dev/null 2>&1

# The JVM reads only this file (-Djdk.net.hosts.file): localhost and this machine's name stay in it.
{
    echo "127.0.0.1 localhost $(hostname 2>/dev/null || true)"
    echo "127.0.0.1 s3.amazonaws.com dorvimex-mobile.s3.amazonaws.com"
    echo "127.0.0.1 cognito-identity.eu-west-1.amazonaws.com"
    echo "127.0.0.1 court1.ddns.net court2.ddns.net media.example"
} > hosts
