#!/usr/bin/env bash
# Stand-in for the two JMS servers, which can't be had here: two non-persistent ActiveMQ 5.18.6
# brokers in the background, node 1 on tcp://localhost:61616 and node 2 on tcp://localhost:61617.
set -e
cd "$(dirname "$0")/.."
mvn -q dependency:copy -Dartifact=org.apache.activemq:activemq-all:5.18.6 -DoutputDirectory=target/jms-nodes
cd target/jms-nodes
for port in 61616 61617; do
  nohup java -jar activemq-all-5.18.6.jar start "broker:(tcp://localhost:$port)?brokerName=node$port&persistent=false&useJmx=false" > node$port.log 2>&1 &
done
for port in 61616 61617; do
  until (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; do sleep 1; done
done
echo "JMS nodes up on 61616 and 61617 (logs in target/jms-nodes)"
