// Stand-in for the AWS servers the app talks to (see README): local DynamoDB (dynalite, in memory)
// and S3 (s3rver, files in a temporary folder) behind one endpoint on 127.0.0.1.
// It creates the app's tables and bucket, prints "READY <endpoint>", and stops when its input
// closes or it is sent SIGTERM.
//   node server.js [port]      (port 0 picks a free one; default 4566)
'use strict';
const http = require('http');
const os = require('os');
const fs = require('fs');
const path = require('path');
const dynalite = require('dynalite');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

const HOST = '127.0.0.1';
const BUCKET = 'sealapp';
// the static credentials of the sign-in stand-in (stubs/com/amazonaws/mobilehelper/auth/IdentityManager.java)
AWSAccount.DUMMY_ACCOUNT.createKeyPair('SEAL_LOCAL_ACCESS_KEY', 'SEAL_LOCAL_SECRET_KEY');

// keys as the @DynamoDBHashKey / @DynamoDBRangeKey annotations of src/main/java/com/zenrino/seal/aws/DynamoDB give them
const TABLES = [
  { name: 'MARLIN_USERTABLE', hash: ['UserID', 'S'] },
  { name: 'SEAL_WORKOUT', hash: ['UserID', 'S'], range: ['SwimTime', 'N'] },
  { name: 'SEAL_LOG', hash: ['UserID', 'S'], range: ['SyncTime', 'N'] },
];

function listen(server, port) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, HOST, () => resolve(server.address().port));
  });
}

function request(port, options, body) {
  return new Promise((resolve, reject) => {
    const req = http.request({ host: HOST, port, ...options }, (res) => {
      let data = '';
      res.on('data', (c) => { data += c; });
      res.on('end', () => resolve({ status: res.statusCode, body: data }));
    });
    req.on('error', reject);
    req.end(body);
  });
}

async function createTable(port, t) {
  const keys = [t.hash, t.range].filter(Boolean);
  const body = JSON.stringify({
    TableName: t.name,
    AttributeDefinitions: keys.map(([n, type]) => ({ AttributeName: n, AttributeType: type })),
    KeySchema: keys.map(([n], i) => ({ AttributeName: n, KeyType: i === 0 ? 'HASH' : 'RANGE' })),
    ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 },
  });
  const res = await request(port, {
    method: 'POST', path: '/',
    headers: {
      'Content-Type': 'application/x-amz-json-1.0',
      'X-Amz-Target': 'DynamoDB_20120810.CreateTable',
      Authorization: 'AWS4-HMAC-SHA256 Credential=SEAL_LOCAL_ACCESS_KEY/20200101/us-west-2/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
      'X-Amz-Date': '20200101T000000Z',
    },
  }, body);
  if (res.status !== 200) throw new Error(`CreateTable ${t.name}: ${res.status} ${res.body}`);
}

// "<hex size>;chunk-signature=…\r\n<data>\r\n" … ending with a chunk of size 0
function dechunk(buffer) {
  const out = [];
  let at = 0;
  for (;;) {
    const eol = buffer.indexOf('\r\n', at);
    if (eol < 0) break;
    const size = parseInt(buffer.toString('latin1', at, eol).split(';')[0], 16);
    if (!(size > 0)) break;
    out.push(buffer.subarray(eol + 2, eol + 2 + size));
    at = eol + 2 + size + 2;
  }
  return Buffer.concat(out);
}

async function main() {
  const port = process.argv[2] === undefined ? 4566 : Number(process.argv[2]);
  const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'seal-s3-'));

  const dynamo = dynalite({ createTableMs: 0 });
  const dynamoPort = await listen(dynamo, 0);
  const s3 = new S3rver({ port: 0, address: HOST, silent: true, directory: dir, configureBuckets: [{ name: BUCKET }] });
  const s3Port = (await s3.run()).port;

  // DynamoDB requests name their operation in X-Amz-Target; everything else is S3.
  const edge = http.createServer((req, res) => {
    const target = req.headers['x-amz-target'] ? dynamoPort : s3Port;
    const forward = (headers, body) => {
      const upstream = http.request({ host: HOST, port: target, method: req.method, path: req.url, headers },
        (up) => { res.writeHead(up.statusCode, up.headers); up.pipe(res); });
      upstream.on('error', (e) => { res.writeHead(502); res.end(String(e)); });
      if (body) upstream.end(body); else req.pipe(upstream);
    };
    if (!String(req.headers['x-amz-content-sha256']).startsWith('STREAMING-')) return forward(req.headers);
    // s3rver keeps a streamed (aws-chunked) upload as it comes: hand it the plain bytes, as S3 stores them.
    const parts = [];
    req.on('data', (c) => parts.push(c));
    req.on('end', () => {
      const body = dechunk(Buffer.concat(parts));
      const headers = { ...req.headers, 'content-length': String(body.length), 'x-amz-content-sha256': 'UNSIGNED-PAYLOAD' };
      delete headers['x-amz-decoded-content-length'];
      const encoding = (headers['content-encoding'] || '').split(',').map((e) => e.trim()).filter((e) => e && e !== 'aws-chunked');
      if (encoding.length) headers['content-encoding'] = encoding.join(','); else delete headers['content-encoding'];
      forward(headers, body);
    });
  });
  const edgePort = await listen(edge, port);

  for (const t of TABLES) await createTable(dynamoPort, t);

  let stopping = false;
  const stop = () => {
    if (stopping) return;
    stopping = true;
    edge.close();
    dynamo.close();
    s3.close().finally(() => {
      fs.rmSync(dir, { recursive: true, force: true });
      process.exit(0);
    });
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
  process.stdin.on('end', stop);
  process.stdin.on('error', stop);
  process.stdin.resume();

  console.log(`READY http://${HOST}:${edgePort}`);
}

main().catch((e) => { console.error(e); process.exit(1); });
