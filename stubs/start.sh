#!/usr/bin/env bash
# Starts the stand-ins of the services the product needs besides MariaDB and Redis (the machine
# starts those): Redis Sentinel on 127.0.0.1:26379 watching the Redis on 127.0.0.1:6379 as
# "mymaster" (stands in for the site's Sentinel), and the stand-in for Tencent's WeChat servers on
# 127.0.0.1:443 (stubs/weixin). Each is started once, in the background; a second call finds them
# answering and returns at once. Waits up to 90 s until both answer; exits non-zero, with the log
# tails, when one does not. Runs from anywhere: paths are taken from this script's location.
set -u
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
run=/tmp/lornelor-wx-stubs
mkdir -p "$run"

sentinel_up() { [ "$(redis-cli -h 127.0.0.1 -p 26379 ping 2>/dev/null)" = PONG ]; }
weixin_up() { curl -s -o /dev/null --max-time 5 --resolve api.weixin.qq.com:443:127.0.0.1 \
	--cacert "$root/stubs/weixin.pem" https://api.weixin.qq.com/cgi-bin/token; }

if sentinel_up; then
	echo "Redis Sentinel 已在 127.0.0.1:26379 运行"
else
	# Sentinel 会改写自己的配置文件，所以用可写的副本
	cp "$root/stubs/sentinel.conf" "$run/sentinel.conf"
	setsid nohup redis-server "$run/sentinel.conf" --sentinel >"$run/sentinel.log" 2>&1 </dev/null &
	echo "已启动 Redis Sentinel（pid $!，日志 $run/sentinel.log）"
fi
if weixin_up; then
	echo "微信替身已在 127.0.0.1:443 运行"
else
	cd "$root"
	# 替身以项目的 fastjson 读写 JSON：类路径取自 Maven
	mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -DincludeArtifactIds=fastjson \
		-Dmdep.outputFile="$run/classpath.txt" || exit 1
	setsid nohup java -cp "$(cat "$run/classpath.txt")" stubs/weixin/stub/weixin/WeiXinStandIn.java src/main/webapp/WEB-INF/config.properties \
		>"$run/weixin.log" 2>&1 </dev/null &
	echo "已启动微信替身（pid $!，日志 $run/weixin.log）"
fi

for ((n = 0; n < 90; n++)); do
	if sentinel_up && weixin_up; then
		echo "Redis Sentinel 与微信替身都已应答"
		exit 0
	fi
	sleep 1
done
sentinel_up || { echo "Redis Sentinel 没有应答：" >&2; tail -n 20 "$run/sentinel.log" >&2; }
weixin_up || { echo "微信替身没有应答：" >&2; tail -n 20 "$run/weixin.log" >&2; }
exit 1
