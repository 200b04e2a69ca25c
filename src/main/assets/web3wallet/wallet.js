// The Web3 wallet page: each control calls the app's bridge; replies come back through vipchatReply.
// The secret is kept only as a vault, encrypted (AES-GCM) under the session's device secret.
(function () {
  var pending = {}, nextId = 1;
  function call(method, params) {
    return new Promise(function (resolve, reject) {
      var id = String(nextId++);
      pending[id] = [resolve, reject];
      window.VIPchatWallet.postMessage(JSON.stringify({ id: id, method: method, params: params }));
    });
  }
  window.vipchatReply = function (id, result, error) {
    var callbacks = pending[id];
    delete pending[id];
    if (callbacks) error ? callbacks[1](error) : callbacks[0](result);
  };
  // Back closes the detail first; otherwise the app closes the wallet.
  window.vipchatHandleBack = function () {
    var detail = document.getElementById('detail');
    if (detail.hidden) return false;
    detail.hidden = true;
    return true;
  };
  function value(id) {
    return document.getElementById(id).value.trim();
  }
  function show(promise) {
    promise.then(function (result) {
      return typeof result === 'string' ? result : JSON.stringify(result, null, 2);
    }, String).then(function (text) {
      document.getElementById('out').textContent = text;
      document.getElementById('detail').hidden = false;
    });
  }
  function hex(bytes) {
    return Array.from(new Uint8Array(bytes), function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
  }
  function bytes(text) {
    return new Uint8Array(text.match(/../g).map(function (pair) { return parseInt(pair, 16); }));
  }
  function vaultKey() {
    return call('session', {}).then(function (session) {
      return crypto.subtle.importKey('raw', bytes(session.deviceSecret), 'AES-GCM', false, ['encrypt', 'decrypt']);
    });
  }
  function on(id, handler) {
    document.getElementById(id).addEventListener('click', handler);
  }
  on('save', function () {
    var iv = crypto.getRandomValues(new Uint8Array(12));
    show(vaultKey().then(function (key) {
      return crypto.subtle.encrypt({ name: 'AES-GCM', iv: iv }, key, new TextEncoder().encode(value('secret')));
    }).then(function (sealed) {
      return call('save', { address: value('address'), vault: { version: 2, ciphertext: hex(iv) + hex(sealed) } });
    }).then(function () { return '已保存'; }));
  });
  on('load', function () {
    show(call('load', {}).then(function (stored) {
      if (!stored.vault) return '本机未保存钱包';
      var sealed = bytes(stored.vault.ciphertext);
      document.getElementById('address').value = stored.address || '';
      return vaultKey().then(function (key) {
        return crypto.subtle.decrypt({ name: 'AES-GCM', iv: sealed.slice(0, 12) }, key, sealed.slice(12));
      }).then(function (plain) {
        document.getElementById('secret').value = new TextDecoder().decode(plain);
        return '已载入';
      });
    }));
  });
  on('session', function () {
    call('session', {}).then(function (session) { document.getElementById('uid').textContent = session.uid; });
  });
  on('lock', function () { call('lock', {}); });
  on('api', function () {
    show(new Promise(function (resolve) { resolve(JSON.parse(value('params') || '{}')); }).then(function (params) {
      return call('api', { action: value('action'), params: params });
    }));
  });
  on('share', function () { show(call('share', { text: '【VIPchat Web3 收款】' + value('address') })); });
  on('copy', function () { show(call('copy', { text: value('address') })); });
  on('close', window.vipchatHandleBack);
})();
