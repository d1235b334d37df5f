#!/usr/bin/env bash
# Sets up, as root, the servers the service talks to on this machine: Debian's rabbitmq-server
# (TLS on 443, client certificates) and mariadb-server standing in for MySQL, with a throwaway CA
# and the two keystores at the paths GarlaVan reads. Safe to run twice.
set -e
cd "$(dirname "$0")/.."
H=/app01/haven/rabbitprojects/HAVENESBSERVICES
T=$H/truststore
R=/usr/lib/rabbitmq/bin
if ! command -v mariadb >/dev/null || [ ! -x $R/rabbitmq-server ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server mariadb-server
fi
mkdir -p $T $H/REQUEST/logs

if [ ! -f $T/rabbitmq.jks ]; then
  cd $T
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=garlavan-test-ca -keyout ca.key -out ca.pem
  for n in server client; do
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout $n.key -out $n.csr
    openssl x509 -req -in $n.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out $n.pem
  done
  openssl pkcs12 -export -in client.pem -inkey client.key -out rabbit-jms.p12 -passout pass:KEYSTORE_PASSPHRASE
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore rabbitmq.jks -storetype JKS -storepass changeit
  cd - >/dev/null
fi

cat > /etc/rabbitmq/rabbitmq.conf <<CONF
listeners.tcp = none
listeners.ssl.default = 443
ssl_options.cacertfile = $T/ca.pem
ssl_options.certfile = $T/server.pem
ssl_options.keyfile = $T/server.key
ssl_options.verify = verify_peer
ssl_options.fail_if_no_peer_cert = true
CONF
# Debian's wrapper drops to the rabbitmq user, which can't bind 443: run the server as root.
export RABBITMQ_PID_FILE=/var/lib/rabbitmq/rabbit.pid
if ! $R/rabbitmqctl -q status >/dev/null 2>&1; then
  $R/rabbitmq-server -detached
fi
$R/rabbitmqctl wait --timeout 120 $RABBITMQ_PID_FILE
$R/rabbitmqctl add_user RMQ_USER RMQ_PASSWORD 2>/dev/null || true
$R/rabbitmqctl set_permissions -p / RMQ_USER '.*' '.*' '.*'
echo '{"queues":[{"name":"IRS_RequestQueue_RMQ","vhost":"/","durable":true,"auto_delete":false,"arguments":{}}]}' > /tmp/garlavan-queues.json
$R/rabbitmqctl import_definitions /tmp/garlavan-queues.json

mysqladmin ping >/dev/null 2>&1 || service mariadb start
mariadb < src/main/resources/schema.sql
mariadb -e "CREATE USER IF NOT EXISTS 'MYSQL_USER'@'localhost' IDENTIFIED BY 'MYSQL_PASSWORD';
  GRANT ALL ON haven.* TO 'MYSQL_USER'@'localhost';"
